/*
 * Shows a header row's title from a String payload; any other payload leaves the text unchanged.
 */
package face

import app.ui.TitleItemLanguageBinding

class TitleItemHolder(val binding: TitleItemLanguageBinding) :
    BaseItemHolder(binding) {

    override fun bind(data: ListItem?, position: Int) {
        data?.apply {
            if (payload is String) {
                binding.titleText.text = payload as String
            }
        }
    }
}
