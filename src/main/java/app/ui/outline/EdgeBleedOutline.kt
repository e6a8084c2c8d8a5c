package app.ui.outline

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Genişletilmiş kırpma alanları ve kenar taşmasını yöneten 
 * ViewOutlineProvider özelleştirmesi.
 */
class EdgeBleedOutline(
    val radius: Float,
    val edge: Int
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val left = 0
        val top = 0
        val right = view.measuredWidth
        val bottom = view.measuredHeight
        
        // Genişletilmiş outline alanı hesaplaması
        // edge: 1 = sağ, 2 = sol, 3 = alt, 4 = üst; köşe yarıçapı o kenarın dışına taşırılır
        val clipRect = when (edge) {
            // Widening by twice the radius pushes this side's rounded corners past the view edge,
            // so only the opposite corners stay visibly rounded. With radius 8.5 and width 100,
            // right becomes ceil(117) = 117.
            1 -> Rect(left, top, ceil(right + 2 * radius).toInt(), bottom)
            // floor keeps the widened edge at or beyond the exact bleed when the radius is
            // fractional.
            2 -> Rect(floor(-2 * radius).toInt(), top, right, bottom)
            3 -> Rect(0, top, right, ceil(bottom + 2 * radius).toInt())
            4 -> Rect(0, floor(-2 * radius).toInt(), right, bottom)
            else -> Rect(left, top, right, bottom)
        }
        
        // The radius applies to all four corners of the widened rectangle.
        outline.setRoundRect(clipRect, radius)
    }
}
