package face

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * @Description
 * 滚动到不同字母时，选中字母变化
 */
class LetterScrollListener(private val fragment: FaceLanguageDialog) : View.OnScrollChangeListener{
    override fun onScrollChange(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Letter tracking is skipped until isFirstLaunch is set.
        if (!fragment.isFirstLaunch) return
        val recyclerView = fragment.binding.recyclerView
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager){
            // The position may be -1 when nothing is visible; getVisibleItem then returns null and
            // the method returns.
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val item = fragment.adapter.getVisibleItem(firstVisibleItemPosition)
            val letter = item?.letter ?: return
            val selectorConfig = fragment.letterSelectorConfig
            // Empty letters are ignored, and so is a missing selector config.
            if (letter.isNotEmpty() && selectorConfig != null){
                selectorConfig.setSelectorSelectedLetter(letter)
            }
        }
    }
}
