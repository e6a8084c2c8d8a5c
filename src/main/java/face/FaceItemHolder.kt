/*
 * Shows a language row: the check box follows the item's checked flag, the name comes from a
 * LanguageList payload, and a tap is posted as a one-shot itemClick event on the binding's view
 * model.
 */
package face

import android.view.View
import app.ui.FaceItemLanguageBinding
import language.LanguageList
import event.OneShotHolder

class FaceItemHolder(val binding: FaceItemLanguageBinding) :
    BaseItemHolder(binding) {

    override fun bind(data: ListItem?, position: Int) {
        data?.apply {
            binding.checkBox.isChecked = checked
            if (payload is LanguageList) {
                val model = payload as LanguageList
                binding.nameText.text = model.displayName
            }
        }
        // The listener is replaced on every bind, so a recycled holder reports the item it
        // currently shows. A null item sends no event, and neither does a binding with no view
        // model.
        binding.root.setOnClickListener {
            onItemClick(this@FaceItemHolder, data, it)
        }
    }

    companion object {

        fun onItemClick(holder: FaceItemHolder, item: ListItem?, view: View) {
            holder.binding.viewModel?.apply {
                if (item != null) {
                    itemClick.value = OneShotHolder(item)
                }
            }
        }

    }
}
