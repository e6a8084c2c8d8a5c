/*
 * Shows a bottom-anchored dialog where the user types up to 200 characters to translate, in either
 * the source or the target language. Two tab labels switch the edit box between two saved drafts,
 * and each switch stores the text being left before loading the other. The text watcher copies
 * every edit into the view model's inputText, and submitText reads only that value. On submit with
 * a network connection, the trimmed text and the current direction are posted once through
 * translateRequest, and the dialog closes. Dismissing it hides the keyboard after a short delay.
 */
package app.translate

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import utils.LanguageNames
import app.ui.BindingFragment
import app.ui.TextTranslateBinding
import app.ui.outline.LengthLimitFilter
import com.cylerex.datareport.report.DataAnalysisHelper
import com.cylerex.master.MoLContentProvider
import com.cylerex.master.R
import com.cylerex.master.ui.main.LanguageViewModel
import event.OneShotHolder
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextTranslateFragment(private val viewModel: LanguageViewModel) :
    BindingFragment<TextTranslateBinding>(), View.OnClickListener {

    /**
     * Drafts kept for the tab that is not shown; selectTab writes the outgoing box text here,
     * trimmed, and reads the incoming one back into the box.
     */
    private var sourceText = ""
    private var targetText = ""
    /**
     * Language tags read once in onViewCreated; they key both the submit-button label and the
     * input hint.
     */
    private var sourceLanguageTag: String? = null
    private var targetLanguageTag: String? = null
    /**
     * True while the box edits the source-language draft; it is also sent with each request to
     * mark the direction.
     */
    private var isSourceMode = false

    override fun getLayoutId() = R.layout.mol_dialog_text_translate

    /**
     * The keyboard is hidden on the main thread after a 200 ms wait started on the IO dispatcher,
     * while super.onDismiss runs at once and is not held up by the wait.
     */
    override fun onDismiss(dialog: DialogInterface) {
        lifecycleScope.launch(Dispatchers.IO) {
            delay(200)
            withContext(Dispatchers.Main) {
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(binding.etTextTranslate.windowToken, 0)
            }
        }
        super.onDismiss(dialog)
    }

    /**
     * Runs setupInput before selectTab so that text set by selectTab already passes through the
     * watcher and the length filter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInput()
        sourceLanguageTag = viewModel.sourceLocale.value?.toLanguageTag()
        targetLanguageTag = viewModel.targetLocale.value?.toLanguageTag()
        binding.viewModel = viewModel
        // The field is set before selectTab because selectTab picks the label and hint from
        // isSourceMode, not from its own argument.
        isSourceMode = true
        // Opens on the source tab; the still-empty box is saved into targetText on the way, so
        // both drafts start empty.
        selectTab(sourceText, true)
        binding.tvTextTranslateSource.setOnClickListener(this)
        binding.tvTextTranslateTarget.setOnClickListener(this)
        binding.tvTextTranslate.setOnClickListener(this)
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog?.setCanceledOnTouchOutside(true)
            dialog?.setCancelable(true)
            val params = it.attributes
            if (params != null) {
                params.gravity = Gravity.BOTTOM
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.attributes = params
                // Keeps the keyboard shown while the dialog is open and stops the window from
                // resizing, so the dialog stays pinned to the bottom.
                it.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                )
            }
        }
    }

    /**
     * Tab clicks act only when they change mode, so tapping the active tab does not overwrite the
     * draft it is showing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_text_translate_source -> {
                if (!this.isSourceMode) {
                    this.isSourceMode = true
                    selectTab(sourceText, true)
                }
            }
            R.id.tv_text_translate_target -> {
                if (this.isSourceMode) {
                    this.isSourceMode = false
                    selectTab(targetText, false)
                }
            }
            R.id.tv_text_translate -> {
                submitText()
            }
        }
    }

    val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        // Updates the counter on every change; for example, typing "hello" shows "5/200", and the
        // count covers the untrimmed text.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            s?.let {
                binding.tvTextTranslateNum.text = "${it.length}/200"
            }
        }

        override fun afterTextChanged(s: Editable?) {
            // inputText always holds the raw, untrimmed box text; submitText trims it and reads
            // only this value, never the EditText directly.
            viewModel.inputText = s.toString()
        }
    }


    /**
     * Sets up focus, the watcher, the 200-character filter, colours by system type, and submit on
     * the keyboard's action key.
     */
    private fun setupInput() {
        binding.etTextTranslate.apply {
            requestFocus()
            isFocusable = true
            isCursorVisible = true
            isFocusableInTouchMode = true
            addTextChangedListener(textWatcher)
            maxEms = 200
            filters = arrayOf<InputFilter>(LengthLimitFilter(200, null))
            // The system OS type decides which highlight and cursor colours are used
            val productType: String? = try {
                val c = Class.forName("android.os.SystemProperties")
                val getProperty: Method = c.getMethod("get", String::class.java)
                getProperty.invoke(c, "ro.tranos.type") as String
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (productType == "hios") {
                highlightColor =
                    ContextCompat.getColor(requireContext(), R.color.mol_fill_text_high_color)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setTextCursorDrawable(R.drawable.mol_edit_cursor_color)
                }
            } else {
                highlightColor =
                    ContextCompat.getColor(requireContext(), R.color.choice_text_high_color_xos)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setTextCursorDrawable(R.drawable.mol_edit_cursor_color_xos)
                }
            }
            // Returning true consumes the editor action, so the keyboard's default action does not
            // also run.
            setOnEditorActionListener { _, _, _ ->
                submitText()
                true
            }
        }
        // Sets the counter to zero, since no change event has run yet.
        binding.tvTextTranslateNum.text = "0/200"
    }

    /**
     * The network check runs before the blank check, so even empty input offline shows the error
     * toast and logs the failure event.
     */
    private fun submitText() {
        val value = viewModel.inputText.trim()
        val connMgr = MoLContentProvider.mApplicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netWorkInfo = connMgr.activeNetworkInfo
        if (netWorkInfo?.isConnected != true) {
            Toast.makeText(requireContext(), R.string.main_net_error, Toast.LENGTH_SHORT).show()
            // If the fragment has no context here, the method returns without logging the event.
            DataAnalysisHelper.logEvent(context?: return, "FA_keyboard_input_fail")
            return
        }
        // Input that is only whitespace trims to empty and is not sent; the box is cleared and the
        // dialog stays open.
        if (value.isNotBlank()) {
            viewModel.hasInitialized = true
            viewModel.inputText = ""
            // The pair carries the trimmed text and whether it was typed as source, so the
            // receiver knows the direction; inputText is cleared first so the next opening starts
            // empty.
            viewModel.translateRequest.postValue(OneShotHolder(Pair(value, isSourceMode)))
            // The state-loss variant lets the dialog close even if its state was already saved.
            dismissAllowingStateLoss()
        } else {
            binding.etTextTranslate.setText("")
        }
    }

    /**
     * Switching to the source tab saves the box as targetText and the reverse saves it as
     * sourceText. The inactive tab gets the normal colour and the active one gets a colour chosen
     * by the same system property as in setupInput.
     */
    private fun selectTab(draft: String, isSource: Boolean) {
        if (isSource) {
            targetText = binding.etTextTranslate.text.toString().trim()
            binding.tvTextTranslateTarget.apply {
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.mol_face_input_dialog_tab_normal
                    )
                )
            }
            val productType: String? = try {
                val c =
                    Class.forName("android.os.SystemProperties")
                val getProperty: Method = c.getMethod(
                    "get",
                    String::class.java
                )
                getProperty.invoke(c, "ro.tranos.type") as String
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                null
            }
            if (productType == "hios") binding.tvTextTranslateSource.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.face_item_right_bg_hios_color)
            ) else binding.tvTextTranslateSource.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.face_item_right_bg_xos_color)
            )
        } else {
            sourceText = binding.etTextTranslate.text.toString().trim()
            binding.tvTextTranslateSource.apply {
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.mol_face_input_dialog_tab_normal
                    )
                )
            }
            val productType: String? = try {
                val c =
                    Class.forName("android.os.SystemProperties")
                val getProperty: Method = c.getMethod(
                    "get",
                    String::class.java
                )
                getProperty.invoke(c, "ro.tranos.type") as String
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                null
            }
            if (productType == "hios") binding.tvTextTranslateTarget.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.face_item_right_bg_hios_color)
            ) else binding.tvTextTranslateTarget.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.face_item_right_bg_xos_color)
            )
        }
        // Setting the draft fires the watcher, so inputText and the counter follow the newly shown
        // tab; the cursor is then placed at the end.
        binding.etTextTranslate.setText(draft)
        binding.etTextTranslate.setSelection(draft.length)
        // Both lookups can give null when there is no entry for the tag, which leaves the label or
        // hint empty.
        binding.tvTextTranslate.text =
            LanguageNames.labels.value?.get(if (isSourceMode) sourceLanguageTag else targetLanguageTag)
        binding.etTextTranslate.hint =
            LanguageNames.hints()[if (isSourceMode) sourceLanguageTag else targetLanguageTag]
    }

    companion object {
        /**
         * The class's full name as a static string, so Java callers can read it as a plain field.
         */
        @JvmField
        val TAG: String = TextTranslateFragment::class.java.name

    }
}
