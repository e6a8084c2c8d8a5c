/*
 * Builds and shows the picker for one side on each show call: it inflates a new binding, fills a
 * LanguageAdapter from the view model's items for that side, and wires the scroll listener and
 * letter-bar listener back to this object. Typing sets the adapter's query and rebinds the list. A
 * choice arrives through the view model's shared itemClick LiveData. The observer is added per
 * show and removed on dismiss, so a closed picker does not react to later taps. Half a second
 * after showing, a message to the main-looper SearchHandler starts letter tracking.
 */
package face

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.FaceLanguageBinding
import com.cylerex.master.R
import com.cylerex.master.ui.main.LanguageViewModel
import com.transsion.widgetslib.view.letter.LetterSelectorLayout
import event.OneShotHolder
import language.LanguageList

/**
 * The language picker of one side: "Last used" and A–Z groups, a letter bar and a name search.
 * A tap on a language sets it for that side and closes the picker.
 */
class FaceLanguageDialog {
    /**
     * Reassigned on every show; scrollToPosition and the listeners use the latest one.
     */
    lateinit var binding: FaceLanguageBinding
    lateinit var adapter: LanguageAdapter

    @JvmField
    var isTrackingScroll = false

    /**
     * Null until show attaches the letter listener to the bar's config.
     */
    @JvmField
    var letterSelectorConfig: LetterSelectorLayout.LetterSelectorConfig? = null

    /**
     * Created on first use and reused by later shows; it always runs on the main looper, whatever
     * thread sends to it.
     */
    private val mainHandler by lazy { SearchHandler(this, Looper.getMainLooper()) }

    fun show(activity: AppCompatActivity, viewModel: LanguageViewModel, isSource: Boolean) {
        val dialog = AppCompatDialog(activity, R.style.XOSTheme_Translate)
        binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.mol_dialog_face_language, null, false)
        adapter = LanguageAdapter(viewModel.buildLanguageItems(isSource), viewModel)
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.adapter = adapter
        // The listener gets this object so it can reach the binding, the handler and the tracking
        // flag.
        binding.recyclerView.setOnScrollChangeListener(LetterScrollListener(this))
        letterSelectorConfig = binding.letterSelector.config.also { it.listener = LetterTouchListener(this) }
        binding.searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke resets the query and rebinds the whole list.
                adapter.query = s?.toString()
                adapter.notifyDataSetChanged()
            }
        })
        val onItemClick = Observer<OneShotHolder<ListItem>> { event ->
            val language = event.getContentIfNotHandled()?.payload as? LanguageList ?: return@Observer
            if (isSource) {
                viewModel.setSourceLanguage(language.languageTag, null)
            } else {
                viewModel.setTargetLanguage(language.languageTag, null)
            }
            // Dismissing also fires the listener that removes this observer.
            dialog.dismiss()
        }
        // The activity owns this observation, so without removal it would outlive the dialog until
        // the activity ends.
        viewModel.itemClick.observe(activity, onItemClick)
        dialog.setOnDismissListener { viewModel.itemClick.removeObserver(onItemClick) }
        dialog.setContentView(binding.root)
        dialog.show()
        // Letter tracking starts once the list has settled.
        mainHandler.sendEmptyMessageDelayed(0, 500L)
    }

    /**
     * Puts the given position at the top edge instead of only bringing it into view.
     */
    fun scrollToPosition(position: Int) {
        (binding.recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    companion object {
        /**
         * Lets Java callers reach the private handler.
         */
        @JvmStatic
        fun getMainHandler(dialog: FaceLanguageDialog): SearchHandler = dialog.mainHandler
    }
}
