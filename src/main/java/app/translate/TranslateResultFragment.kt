/*
 * Shows one saved translation result in a full-height dialog anchored to the bottom of the screen,
 * with its text and a play button for its audio. onViewCreated reads the OS type property to
 * choose between two visual themes. setupViews then styles the views and wires the clicks, and
 * observeData loads the history record named in the arguments and binds it, while the view model's
 * playback state drives the play-button animation. Audio focus is requested when the view is
 * created and abandoned on close or view destruction, and a transient loss of focus pauses
 * playback. Between onResume and onPause the fragment watches the auto-rotate setting and the
 * device orientation.
 */
package app.translate

import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import store.HistoryStore
import app.fenretro.refreshState
import app.fenretro.replayAudio
import model.HistoryItem
import app.rx.RxTransformers
import app.ui.BindingFragment
import app.ui.TranslateResultBinding
import com.cylerex.master.R
import com.cylerex.master.ui.main.LanguageViewModel
import com.cylerex.master.ui.main.ResultViewModel
import com.cylerex.master.ui.main.ResultViewModelFactory
import io.reactivex.Flowable
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TranslateResultFragment : BindingFragment<TranslateResultBinding>() {
    companion object {
        @JvmField
        val TAG: String = TranslateResultFragment::class.java.simpleName
        /**
         * Argument key for the history record id; callers must use this constant, and without an
         * id observeData binds nothing.
         */
        const val ARG_HISTORY_ID = "histroyId"

        /**
         * Synchronous database lookup whose result may be null, which bindResult then ignores.
         */
        private fun queryHistory(historyId: String): HistoryItem? {
            return HistoryStore.database().findHistory(historyId)
        }
    }

    /**
     * Overwritten in onViewCreated before setupViews reads it, so the initial true never reaches
     * the styling.
     */
    private var isHiosDevice: Boolean = true
    /**
     * Created on first access and scoped to this fragment, using a factory built from the
     * application.
     */
    val viewModel: ResultViewModel by lazy {
        ViewModelProviders.of(this, ResultViewModelFactory(requireActivity().application)).get(ResultViewModel::class.java)
    }

    private val languageViewModel by viewModels<LanguageViewModel> {
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
    }
    @JvmField var orientationIndex = 0
    /**
     * Lazy, so the activity is read only on first use in onResume or onPause, when the fragment is
     * attached.
     */
    private val orientationListener: OrientationEventListener by lazy { RotationListener(this, activity) }
    /**
     * Built in onViewCreated and registered only between onResume and onPause.
     */
    private var contentObserver: AutoRotationObserver? = null
    var dismissListener: DismissListener? = null
    /**
     * Starts as an empty animation, so an END or PAUSE arriving before any START has nothing to
     * stop.
     */
    private var voiceAnimation = AnimationDrawable()
    private var audioManager: AudioManager? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Only a transient loss pauses playback; any other focus change leaves playback as it is.
     */
    private fun onAudioFocusChanged(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d("FaceToFace", "init: 音頻焦點ResultFragment\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014AUDIOFOCUS_LOSS_TRANSIENT")
            viewModel.pausePlayback()
        }

    }

    /**
     * A null record leaves the views untouched; otherwise the record is stored in the view model
     * and the play button is hidden when it has no audio.
     */
    private fun bindResult(history: HistoryItem?) {
        if (history == null) {
            return
        }
        viewModel.currentHistory = history
        binding.playButton.visibility = if (history.hasAudio) View.VISIBLE else View.GONE
        binding.contentText.text = history.text
    }

    /**
     * Each state swaps the play button image, and the drawable pair follows isHiosDevice so it
     * matches what setupViews set.
     */
    private fun updatePlayState(state: ResultViewModel.PlaybackState) {
        when (state) {
            ResultViewModel.PlaybackState.START -> {
                if(isHiosDevice){
                    binding.playButton.setImageResource(R.drawable.mol_voice_start_anim)
                }else{
                    binding.playButton.setImageResource(R.drawable.mol_voice_start_anim_black)
                }
                // The cast assumes the resource just set inflates to an AnimationDrawable; keeping
                // the reference lets a later END or PAUSE stop it.
                voiceAnimation = binding.playButton.drawable as AnimationDrawable
                voiceAnimation.start()
            }
            ResultViewModel.PlaybackState.END,ResultViewModel.PlaybackState.PAUSE -> {
                // The field still points at the animation started at START, so it is stopped
                // before the image is replaced.
                voiceAnimation.stop()
                if(isHiosDevice){
                    binding.playButton.setImageResource(R.drawable.mol_face_left_play_normal)
                }else{
                    binding.playButton.setImageResource(R.drawable.mol_face_right_play_normal)
                }

            }
        }
    }

    override fun getLayoutId() = R.layout.mol_fragment_translate_result

    /**
     * The dialog window is sized here because it exists by onStart: full width, the display's
     * pixel height, bottom gravity, and outside touches do not cancel it.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog!!.window!!
        window.setWindowAnimations(R.style.DialogAnim)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dm = DisplayMetrics()
        val windowManager = requireActivity().windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val attr: WindowManager.LayoutParams = window.attributes
        attr.gravity = Gravity.BOTTOM
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT
        attr.height = dm.heightPixels
        window.attributes = attr
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var productType: String? = null
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure
            // leaves productType null, which then selects the non-HiOS styling.
            val c = Class.forName("android.os.SystemProperties")
            val get: Method = c.getMethod("get", String::class.java)
            productType = get.invoke(c, "ro.tranos.type") as String
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The OS type system property selects the HiOS styling
        if(productType.equals("hios")){
            isHiosDevice = true
        }else{
            isHiosDevice = false
        }

        setupViews()
        observeData()
        // Reading the setting before the observer exists gives the model its current value; later
        // changes arrive through AutoRotationObserver.onChange.
        val autoRotation: Int = Settings.System.getInt(requireContext().contentResolver, Settings.System.ACCELEROMETER_ROTATION)
        // rotationEnabled mirrors the auto-rotate setting: it is true when auto-rotate is on (value 1).
        viewModel.rotationEnabled = autoRotation == 1
        // Handler() binds to the current thread's looper, the main thread here, so onChange runs
        // there.
        contentObserver = AutoRotationObserver(Handler(), requireContext(), viewModel)
        audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Must follow the audioManager assignment, since requestAudioFocus dereferences it with
        // !!.
        requestAudioFocus()
    }

    /**
     * Repeats the steps of onCloseClick, so a view torn down without the close button still pauses
     * audio and releases focus.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.pausePlayback()
        dismissAllowingStateLoss()
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    override fun onPause() {
        // Mirrors the registration in onResume, so the observer listens only while the fragment is
        // resumed.
        contentObserver?.let { it.contentResolver.unregisterContentObserver(it) }
        super.onPause()
        orientationListener.disable()
        viewModel.pausePlayback()
    }

    override fun onResume() {
        contentObserver?.let { it.contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, it) }
        super.onResume()
        // Enabled only when the sensor can report orientation; onPause disables it again.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
        // refreshState runs on the IO dispatcher, off the main thread.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.refreshState()
        }
    }

    /**
     * Every dismissal, from the close button, onDestroyView or elsewhere, reports true to the
     * listener before the base handling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        dismissListener?.onDismissed(true)
        super.onDismiss(dialog)
    }

    /**
     * The listener is kept in a field because abandonAudioFocus must receive the same instance
     * that was registered.
     */
    private fun requestAudioFocus() {
        audioFocusListener =
            AudioManager.OnAudioFocusChangeListener { focusChange ->
                onAudioFocusChanged(focusChange)
            }
        audioManager!!.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun observeData() {
        val historyId = arguments?.getString(ARG_HISTORY_ID)
        if (historyId != null) {
            // The database lookup runs through the shared transformer; a missing record (null) ends
            // the stream with an error, which the RxJava error handler set at app start prints.
            Flowable.fromCallable { queryHistory(historyId) }
                .compose(RxTransformers.transformer())
                .subscribe { bindResult(it) }
        }
        // The observer lives as long as the view, so a recreated view does not keep the old one.
        viewModel.stateLiveData.observe(viewLifecycleOwner) { updatePlayState(it) }
    }

    private fun setupViews() {
        binding.viewModel = viewModel
        // Method references route clicks to onCloseClick and onReplayClick.
        binding.closeButton.setOnClickListener(this::onCloseClick)
        binding.playButton.setOnClickListener(this::onReplayClick)
        // Lets long result text scroll inside the text view.
        binding.contentText.movementMethod = ScrollingMovementMethod.getInstance()
        // isNightMode is true only in dark theme.
        val isNightMode = ((requireContext().applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        // postValue delivers the flag asynchronously, so observers see it on a later main-thread
        // pass.
        viewModel.darkMode.postValue(isNightMode)
        // Light styling on HiOS, green background otherwise
        if (isHiosDevice) {
            binding.closeButton.setImageResource(R.drawable.mol_face_close)
            binding.contentText.setTextColor(Color.BLACK)
            binding.playButton.setImageResource(R.drawable.mol_face_left_play_normal)
            binding.rootLayout.setBackgroundResource(R.drawable.mol_face_enlarge_dialog_bg)
        } else {
            binding.closeButton.setImageResource(R.drawable.mol_face_enlarge_dialog_close)
            binding.contentText.setTextColor(Color.WHITE)
            binding.playButton.setImageResource(R.drawable.mol_face_right_play_normal)
            // A detached fragment has no context, which makes bgColor null and falls back to the
            // literal color.
            var bgColor =  context?.resources?.getColor(R.color.face_item_right_bg_xos_color, null)
            if(bgColor != null){
                binding.rootLayout.setBackgroundColor(bgColor)
            }else{
                binding.rootLayout.setBackgroundColor(Color.parseColor("#3ABF56"))
            }

        }
    }

    private fun onCloseClick(view: View) {
        viewModel.pausePlayback()
        dismissAllowingStateLoss()
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    private fun onReplayClick(view: View) {
        // viewModelScope runs on the main dispatcher and lives as long as the view model, not the
        // view.
        viewModel.viewModelScope.launch {
            viewModel.replayAudio()
        }
    }

    /**
     * Once registered by the fragment, it rereads ACCELEROMETER_ROTATION on each change; if the
     * setting is missing, the previous rotationEnabled value stays.
     */
    class AutoRotationObserver(handler: Handler?, private val context: Context, private val viewModel: ResultViewModel) : ContentObserver(handler) {
        /**
         * Captured at construction so the fragment registers and unregisters on the same resolver.
         */
        val contentResolver: ContentResolver
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            try {
                viewModel.rotationEnabled = Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
            } catch (e: SettingNotFoundException) {
                e.printStackTrace()
            }
        }

        init {
            contentResolver = context.contentResolver
        }
    }

    /**
     * Implemented by the caller; onDismiss always passes true.
     */
    interface DismissListener {
        fun onDismissed(close: Boolean)
    }
}
