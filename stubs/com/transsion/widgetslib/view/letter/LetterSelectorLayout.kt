// Stand-in for the letter bar widget of a UI library that no registry serves: draws "♡" and A–Z
// down its height, highlights the selected letter, and reports touches to its config's listener.
package com.transsion.widgetslib.view.letter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class LetterSelectorLayout(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val config = LetterSelectorConfig(this)
    private val letters = listOf("\u2661") + ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override fun onDraw(canvas: Canvas) {
        val step = height / letters.size.toFloat()
        paint.textSize = step * 0.8f
        letters.forEachIndexed { index, letter ->
            paint.color = if (letter == config.selected) Color.parseColor("#3ABF56") else Color.DKGRAY
            canvas.drawText(letter, width / 2f, step * (index + 0.8f), paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        config.listener?.onTouchLetter(letters[index], index, event.action, true)
        return true
    }

    class LetterSelectorConfig(private val layout: LetterSelectorLayout) {
        var listener: LetterSelectorListener? = null
        var selected: String? = null
            private set

        fun setSelectorSelectedLetter(letter: String?) {
            selected = letter
            layout.invalidate()
        }

        interface LetterSelectorListener {
            fun onTouchLetter(letter: String?, index: Int, action: Int, enabled: Boolean)
        }
    }
}
