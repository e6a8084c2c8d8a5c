/*
 * Holder for unrecognized view types; bind shows nothing.
 */
package face

import app.ui.UnknownItemLanguageBinding

class UnknownItemHolder(binding: UnknownItemLanguageBinding) : BaseItemHolder(binding){
    override fun bind(data: ListItem?, position: Int) {

    }
}
