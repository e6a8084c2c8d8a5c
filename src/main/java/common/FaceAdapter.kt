/*
 * Renders the face-to-face conversation: rows 0 to history.size - 1 are stored items, and one more
 * trailing row, present only while liveText is non-null, shows the pending or listening bubble.
 * setMessage, setSpeaking, updateCountDown and setText change the live state; each of them rebinds
 * every row and scrolls to the last one. A stored item goes on the source side when its source
 * language equals the view model's current source locale. Star taps toggle through
 * HistoryViewModel, and bubble taps post a one-shot history request to LanguageViewModel.
 */
package common

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.outline.EdgeBleedOutline
import com.cylerex.master.R
import com.cylerex.master.ui.history.HistoryViewModel
import com.cylerex.master.ui.main.LanguageViewModel
import event.OneShotHolder
import model.HistoryItem

/**
 * The conversation: the stored bubbles, each on its speaker's side, then the live bubble while a
 * message is pending or a side listens.
 */
class FaceAdapter(
    private val viewModel: LanguageViewModel,
    private val historyViewModel: HistoryViewModel
) : RecyclerView.Adapter<FaceAdapter.BubbleHolder>() {

    /**
     * A null list leaves only the live row, if any; saveCurrentHistory stores whatever this holds.
     */
    var history: MutableList<HistoryItem>? = mutableListOf()

    /**
     * Side of the live bubble; it survives setMessage calls that pass a null side.
     */
    private var liveIsSource = true
    /**
     * Non-null text is what adds the live row; null removes it.
     */
    private var liveText: String? = null
    /**
     * Shown on the live row's message line, which is hidden when this is null or empty.
     */
    private var liveStatus: String? = null

    /** Sets the pending message of one side; nulls clear it. */
    fun setMessage(isSource: Boolean?, text: String?, statusText: String?, list: RecyclerView) {
        // A null side keeps the previous one, so a message can change without naming its speaker.
        liveIsSource = isSource ?: liveIsSource
        liveText = text
        liveStatus = statusText
        refresh(list)
    }

    fun setSpeaking(isSource: Boolean, seconds: Int, list: RecyclerView) {
        liveIsSource = isSource
        // Clears any status so only the countdown shows.
        liveStatus = null
        updateCountDown(seconds, list)
    }

    /**
     * For example, seconds = 5 puts "5s" in the live bubble.
     */
    fun updateCountDown(seconds: Int, list: RecyclerView) = setText("${seconds}s", list)

    fun setText(text: String, list: RecyclerView) {
        liveText = text
        refresh(list)
    }

    private fun refresh(list: RecyclerView) {
        notifyDataSetChanged()
        // The last row is the live one when liveText is set, otherwise the newest stored item.
        list.scrollToPosition(itemCount - 1)
    }

    /**
     * For example, 3 stored items and liveText "5s" give 4 rows; with liveText null, 3.
     */
    override fun getItemCount(): Int = (history?.size ?: 0) + if (liveText == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BubbleHolder(LayoutInflater.from(parent.context).inflate(R.layout.mol_face_item_message, parent, false))

    override fun onBindViewHolder(holder: BubbleHolder, position: Int) {
        // The position past the stored items is the live row, which binds with item null.
        val item = history?.getOrNull(position)
        // Stored rows compare with the source locale at bind time, so after a swap older bubbles
        // move sides too; the live row uses liveIsSource.
        val isSource = item?.let { it.sourceLanguage == viewModel.sourceLocale.value?.language } ?: liveIsSource
        holder.message.text = item?.sourceText ?: liveStatus
        holder.message.visibility = if (holder.message.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.translation.text = item?.text ?: liveText
        // Only stored items can be starred.
        holder.star.visibility = if (item == null) View.GONE else View.VISIBLE
        holder.star.isSelected = item?.starred == true
        holder.star.setOnClickListener {
            if (item != null) {
                historyViewModel.toggleStar(item, STAR_TYPE, holder.star)
                // Rebinds this row so the star's selected state follows the item's starred flag.
                notifyItemChanged(position)
            }
        }
        holder.itemView.setOnClickListener {
            // OneShotHolder lets observers handle each tap once.
            if (item != null) viewModel.historyRequest.value = OneShotHolder(item)
        }
        (holder.bubble.layoutParams as FrameLayout.LayoutParams).gravity = if (isSource) Gravity.START else Gravity.END
        holder.bubble.setBackgroundResource(if (isSource) R.color.mol_source_bubble_color else R.color.mol_target_bubble_color)
        // The outline's second argument differs by side; clipToOutline then clips the bubble to
        // it.
        holder.bubble.outlineProvider = EdgeBleedOutline(24f, if (isSource) 2 else 1)
        holder.bubble.clipToOutline = true
    }

    class BubbleHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws when an id is missing, so a layout mismatch fails when the holder
         * is made, not when it binds.
         */
        val bubble: View = ViewCompat.requireViewById(view, R.id.message_bubble)
        val message: TextView = ViewCompat.requireViewById(view, R.id.message_text)
        val translation: TextView = ViewCompat.requireViewById(view, R.id.translation_text)
        val star: ImageView = ViewCompat.requireViewById(view, R.id.star_view)
    }

    companion object {
        const val STAR_TYPE = "FACE_LIST"
    }
}
