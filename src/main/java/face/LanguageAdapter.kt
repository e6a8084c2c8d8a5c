/*
 * Feeds a RecyclerView from a flat list of ListItems that mixes headers and language rows, with an
 * optional text filter. Item count, view type and binding all go through the filter rule, so they
 * agree on which rows are visible. While query is non-empty, only LANGUAGE items whose display
 * name contains it (ignoring case) are shown, so headers drop out. The view type chooses both the
 * layout and the holder.
 */
package face

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.master.ui.main.LanguageViewModel
import app.ui.FaceItemLanguageBinding
import app.ui.TitleItemLanguageBinding
import app.ui.UnknownItemLanguageBinding
import com.cylerex.master.R
import language.LanguageList

class LanguageAdapter(
    items: List<ListItem>?,
    val viewModel: LanguageViewModel
) :
    RecyclerView.Adapter<BaseItemHolder>() {


    /**
     * Changing query changes what is visible, but the adapter makes no notify call of its own.
     */
    var query: String? = null //查询关键字

    var items: List<ListItem>? = items
    /**
     * While filtering, the matching list is rebuilt on each call. An out-of-range position returns
     * null. With applyFilter=false the raw list is indexed instead. Example: for items [header A,
     * English, French] and query "fr", the filtered list is [French], so position 0 is French.
     */
    fun getVisibleItem(position: Int, applyFilter: Boolean = true): ListItem? {
        if (applyFilter && isFiltering) {
            return items
                ?.filter { matchesQuery(it) }
                ?.getOrNull(position)
        } else if (position >= 0 && position < (items?.size ?: 0)) {
            return items?.get(position)
        }
        return null
    }

    override fun getItemCount(): Int {
        return if (isFiltering) {
            items?.count { matchesQuery(it) } ?: 0
        } else items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // A null item falls back to 3, which matches neither Type constant and so gets an
        // UnknownItemHolder.
        return getVisibleItem(position)?.type ?: 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        val context = parent.context
        val layoutInflater = LayoutInflater.from(context)
        val holder: BaseItemHolder
        when (viewType) {
            ListItem.Type.HEADER -> {//标题
                val titleItemLanguageBinding = DataBindingUtil.inflate<TitleItemLanguageBinding>(
                    layoutInflater,
                    R.layout.mol_face_item_title_language,
                    parent,
                    false
                )
                holder = TitleItemHolder(titleItemLanguageBinding)
            }
            ListItem.Type.LANGUAGE -> {
                val faceItemLanguageBinding = DataBindingUtil.inflate<FaceItemLanguageBinding>(
                    layoutInflater,
                    R.layout.mol_face_item_item_language,
                    parent,
                    false
                )
                // Only language rows receive the view model; without it, FaceItemHolder's click
                // sends nothing.
                faceItemLanguageBinding.viewModel = viewModel
                holder = FaceItemHolder(faceItemLanguageBinding)
            }
            else -> {
                val unknownItemLanguageBinding =
                    DataBindingUtil.inflate<UnknownItemLanguageBinding>(
                        layoutInflater,
                        R.layout.mol_item_language_unknown,
                        parent,
                        false
                    )
                holder = UnknownItemHolder(unknownItemLanguageBinding)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        val item = getVisibleItem(position)
        holder.bind(item, position)
    }

    val isFiltering: Boolean
        get() = (!query.isNullOrEmpty())

    fun matchesQuery(item: ListItem): Boolean {
        val payload = item.payload
        // The local copy lets the mutable property be smart-cast to non-null.
        val query = query
        return (item.type == ListItem.Type.LANGUAGE && payload is LanguageList && query != null
                && payload.displayName.contains(query, true))
    }

}
