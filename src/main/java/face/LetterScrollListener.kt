/*
 * Keeps the letter selector in step with scrolling. On each scroll change, once tracking is on, it
 * looks up the first visible row through the adapter's filtered view and marks that row's letter
 * as selected.
 */
package face

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * @Description
 * 滚动到不同字母时，选中字母变化
 */
class LetterScrollListener(private val dialog: FaceLanguageDialog) : View.OnScrollChangeListener{
    override fun onScrollChange(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Letter tracking is skipped until isTrackingScroll is set.
        if (!dialog.isTrackingScroll) return
        val recyclerView = dialog.binding.recyclerView
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager){
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val item = dialog.adapter.getVisibleItem(firstVisibleItemPosition)
            // A row with a null letter ends the update. An empty letter or a missing selector
            // config leaves the selection unchanged.
            val letter = item?.letter ?: return
            val selectorConfig = dialog.letterSelectorConfig
            if (letter.isNotEmpty() && selectorConfig != null){
                selectorConfig.setSelectorSelectedLetter(letter)
            }
        }
    }
}
