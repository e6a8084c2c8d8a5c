/*
 * Common holder type for the language list; each row is filled from a ListItem through bind.
 */
package face

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

//ViewHolder基类
abstract class BaseItemHolder(binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {

    abstract fun bind(data: ListItem?, position: Int)
}
