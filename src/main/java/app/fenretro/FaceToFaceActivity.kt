/*
 * Runs a two-sided, face-to-face translation screen where each speaker either talks into their own
 * microphone or types text, and the translated exchange is listed in a RecyclerView. A mic tap
 * goes through startVoiceInput, which checks prerequisites, starts a 20-second countdown and a
 * speech helper. Speech callbacks arrive in onEvent and go to onSpeechResult, or to
 * resetAfterError on failure. Both spoken and typed text are sent to the shared translate
 * repository, and translateText either appends a history item or restores a status text. The mic
 * view tags, currentTranslateStatus and mainViewModel.activeRole together hold the recording
 * state, and every button reads that state before acting.
 */
package app.fenretro

import android.Manifest
import android.media.AudioManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.cylerex.datareport.report.DataAnalysisHelper
import com.cylerex.master.MoLContentProvider
import com.cylerex.master.R
import com.cylerex.master.translate.CompleteTextResult
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.master.ui.history.HistoryViewModel
import com.cylerex.master.ui.mark.StarMarkActivity
import app.ui.DataBindingActivity
import ui.ActivityConversationV2Binding
import com.cylerex.master.ui.main.LanguageViewModel
import common.FaceAdapter
import model.HistoryItem
import config.AppConfig
import utils.LanguageNames
import utils.AppLogger
import utils.VibrationHelper
import app.translate.TextTranslateFragment
import app.translate.TranslateResultFragment
import event.OneShotHolder
import events.OnEventListener
import events.SpeechController
import face.FaceLanguageDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.HistoryStore

class FaceToFaceActivity : DataBindingActivity<ActivityConversationV2Binding>(), OnEventListener {
    /**
     * Shared with the language dialog and the text fragment, which receive this same instance.
     */
    private val mainViewModel: LanguageViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory.getInstance(application) }
    private val historyViewModel: HistoryViewModel by viewModels {
        // Built with a custom factory so the view model gets the history database along with the
        // application.
        viewModelFactory { initializer { HistoryViewModel(application, HistoryStore.database()) } }
    }

    private val languageDialog by lazy { FaceLanguageDialog() }
    /**
     * Starts with a fixed recognition language. startVoiceInput overwrites config.speechLanguage
     * with the speaking side's language before each recording.
     */
    private val speechController by lazy { SpeechController(SpeechController.Config(application, "cmn-Hans-CN", this)) }

    /**
     * Holds only the recording countdown. Clearing it stops the countdown, and startCountdown,
     * onSpeechResult, resetAfterError and the manual stop all do so.
     */
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    internal var faceAdapter: FaceAdapter? = null
    private var audioManager: AudioManager? = null
    private var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Moves to LISTENER when a countdown subscribes or recognition begins, to COMPLATE when
     * recognition finishes, and back to EMPTY in resetAfterError. The busy checks on the buttons
     * test it against LISTENER.
     */
    private var currentTranslateStatus: CommunicationActivity.SpeechStatus =
        CommunicationActivity.SpeechStatus.EMPTY

    /**
     * Each source/target pair of texts is refilled by the matching locale observer in init, keyed
     * by language tag. A text stays empty when its tag has no entry.
     */
    private var sourceDefaultText: String = ""
    private var targetDefaultText: String = ""
    private var sourceErrorText: String = ""
    private var targetErrorText: String = ""
    private var sourceNetErrorText: String = ""
    private var targetNetErrorText: String = ""
    private var sourceAudioBusyText: String = ""
    private var targetAudioBusyText: String = ""
    private var sourceSpeechErrorText: String = ""
    private var targetSpeechErrorText: String = ""
    private var sourceReceivingText: String = ""
    private var targetReceivingText: String = ""
    private var sourceActiveRoleText: String = ""
    private var targetActiveRoleText: String = ""

    override fun getLayoutId(): Int = R.layout.mol_activity_conversation_v2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // pick the theme that matches the device's OS type
        var productType: String? = null
        // Reads a system property through reflection. If the lookup fails, productType stays null
        // and the fallback theme below is applied.
        try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            productType = systemProperties
                .getMethod("get", String::class.java)
                .invoke(systemProperties, "ro.tranos.type") as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if ("hios" == productType) {
            setTheme(R.style.Theme_Translate)
        } else {
            setTheme(R.style.XOSTheme_Translate)
        }
    }

    override fun onResume() {
        super.onResume()
        // Languages are restored on the IO dispatcher each time the screen resumes, and saved
        // again in onPause.
        mainViewModel.viewModelScope.launch(Dispatchers.IO) {
            mainViewModel.restoreLanguages()
        }
    }

    override fun onPause() {
        super.onPause()
        // Recording and playback stop when the screen is paused, so no recognizer keeps the
        // microphone in the background.
        speechController.currentHelper?.release()
        mainViewModel.pauseSpeech()

        mainViewModel.viewModelScope.launch(Dispatchers.IO) {
            mainViewModel.saveLanguages()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown and the audio focus taken for voice input end with the screen.
        disposables.clear()
        audioManager?.abandonAudioFocus(audioFocusChangeListener)
    }

    override fun initViews() {
        // Both view models go to the adapter, which presumably reads the conversation and playback
        // state from them.
        faceAdapter = FaceAdapter(mainViewModel, historyViewModel)
        binding.faceList.layoutManager = LinearLayoutManager(this)
        binding.faceList.adapter = faceAdapter
    }

    override fun init() {
        binding.viewModel = mainViewModel

        mainViewModel.sourceLocale.observe(this, Observer<Locale> {
            // Only the source observer sets selectedSide, so swapping languages, which also
            // reassigns sourceLocale, resets it to SOURCE as well.
            sourceDefaultText = LanguageNames.labels.value[it.toLanguageTag()] ?: ""
            sourceAudioBusyText = LanguageNames.busyMessages()[it.toLanguageTag()] ?: ""
            sourceReceivingText = LanguageNames.silenceTexts.value[it.toLanguageTag()] ?: ""
            sourceActiveRoleText = LanguageNames.statusTexts.value[it.toLanguageTag()] ?: ""
            sourceNetErrorText = LanguageNames.errorTexts.value[it.toLanguageTag()] ?: ""
            sourceSpeechErrorText = LanguageNames.timeoutTexts.value[it.toLanguageTag()] ?: ""
            sourceErrorText = LanguageNames.fallbackTexts.value[it.toLanguageTag()] ?: ""
            mainViewModel.selectedSide = CommunicationActivity.Side.SOURCE
        })
        mainViewModel.targetLocale.observe(this, Observer<Locale> {
            targetDefaultText = LanguageNames.labels.value[it.toLanguageTag()] ?: ""
            targetAudioBusyText = LanguageNames.busyMessages()[it.toLanguageTag()] ?: ""
            targetReceivingText = LanguageNames.silenceTexts.value[it.toLanguageTag()] ?: ""
            targetActiveRoleText = LanguageNames.statusTexts.value[it.toLanguageTag()] ?: ""
            targetNetErrorText = LanguageNames.errorTexts.value[it.toLanguageTag()] ?: ""
            targetSpeechErrorText = LanguageNames.timeoutTexts.value[it.toLanguageTag()] ?: ""
            targetErrorText = LanguageNames.fallbackTexts.value[it.toLanguageTag()] ?: ""
        })
        mainViewModel.translateRequest.observe(this, Observer { event ->
            val request = event.getContentIfNotHandled() ?: return@Observer
            faceAdapter?.also { faceAdapter ->
                val inputText = if(request.second) sourceActiveRoleText else targetActiveRoleText
                faceAdapter.setMessage(request.second, request.first, inputText, binding.faceList)
                binding.faceList.scrollToPosition(faceAdapter.itemCount - 1)
                faceAdapter.notifyDataSetChanged()
            }

            // This returns when either locale is unset. The adapter already got the message above,
            // but no translation is requested.
            val sourceCode = mainViewModel.sourceLocale.value?.toLanguageTag() ?: return@Observer
            val targetCode = mainViewModel.targetLocale.value?.toLanguageTag() ?: return@Observer
            // Codes here are full language tags, while onSpeechResult passes Locale.language. For
            // a locale such as zh-CN, this path sends "zh-CN" and the speech path sends "zh".
            val currentCode = if(request.second) sourceCode else targetCode
            val targetLanguageCode = if(request.second) targetCode else sourceCode

            mainViewModel.translatedText.postValue(request.first)

            mainViewModel.activeRole = if(request.second) {
                CommunicationActivity.Side.SOURCE
            } else {
                CommunicationActivity.Side.TARGET
            }
            mainViewModel.updateUsedLanguage(currentCode, true)
            mainViewModel.updateUsedLanguage(targetLanguageCode, false)

            AppConfig.AppConfigHolder.repository.translate(request.first, currentCode, targetLanguageCode).observe(this, Observer {
                // The result is wrapped in a OneShotHolder and routed through translationResult,
                // so the observer below handles it only once.
                mainViewModel.translationResult.postValue(OneShotHolder(it))
            })
        })
        mainViewModel.translationResult.observe(this, Observer { event ->
            event.getContentIfNotHandled()?.let { translateResultObserver.onChanged(it) }
        })
        mainViewModel.playbackEvent.observe(this) {
            val state = it.getContentIfNotHandled() ?: return@observe
            Log.i("FaceToFace", "voice play status:$state, position:${mainViewModel.currentIndex}")
            when(state) {
                // The three playback states all redraw the whole list, so the adapter can reflect
                // which item is playing.
                LanguageViewModel.PlaybackState.START -> faceAdapter?.notifyDataSetChanged()
                LanguageViewModel.PlaybackState.END -> faceAdapter?.notifyDataSetChanged()
                LanguageViewModel.PlaybackState.PAUSE -> faceAdapter?.notifyDataSetChanged()
            }
        }
        mainViewModel.historyRequest.observe(this, Observer { event ->
            val item = event.getContentIfNotHandled() ?: return@Observer
            val arguments = Bundle().apply {
                // The fragment receives the id as a trimmed string rather than as a number.
                putString(TranslateResultFragment.ARG_HISTORY_ID, item.id.toString().trim())
            }

            val fragment = TranslateResultFragment().apply { this.arguments = arguments }
            fragment.show(supportFragmentManager, TranslateResultFragment.TAG)
            fragment.dismissListener = object : TranslateResultFragment.DismissListener {
                override fun onDismissed(close: Boolean) {
                    Log.d("FaceToFace", "onDismiss: $close")
                }
            }
        })
        mainViewModel.pairUpdates.observe(this, Observer {
            if(it != null)faceAdapter?.notifyDataSetChanged()
        })

        binding.backButton.setOnClickListener(){
            mainViewModel.pauseSpeech()
            onBackPressed()
        }
        binding.sourcePlayButton.setOnClickListener {
            // Treats the screen as busy when recognition is listening or when either mic still
            // carries the recording tag. In that case only a toast is shown.
            if (currentTranslateStatus == CommunicationActivity.SpeechStatus.LISTENER
                || binding.sourceMic.getTag(R.id.view_speech_status) == true
                || binding.targetMic.getTag(R.id.view_speech_status) == true) {
                Toast.makeText(this, sourceAudioBusyText, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            languageDialog.show(this, mainViewModel, true)
        }

        binding.targetPlayButton.setOnClickListener {
            if (currentTranslateStatus == CommunicationActivity.SpeechStatus.LISTENER
                || binding.sourceMic.getTag(R.id.view_speech_status) == true
                || binding.targetMic.getTag(R.id.view_speech_status) == true) {
                Toast.makeText(this, targetAudioBusyText, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            languageDialog.show(this, mainViewModel, false)
        }

        binding.swapButton.setOnClickListener {
            if (currentTranslateStatus == CommunicationActivity.SpeechStatus.LISTENER
                || binding.sourceMic.getTag(R.id.view_speech_status) == true
                || binding.targetMic.getTag(R.id.view_speech_status) == true) {
                Toast.makeText(this, sourceAudioBusyText, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The names are swapped first and the locales second. Reassigning the locales fires
            // both locale observers, which reload every per-side text for the new languages.
            val temp = mainViewModel.sourceLanguageName.value
            mainViewModel.sourceLanguageName.value = mainViewModel.targetLanguageName.value
            mainViewModel.targetLanguageName.value = temp

            val temp2 = mainViewModel.sourceLocale.value
            mainViewModel.sourceLocale.value = mainViewModel.targetLocale.value
            mainViewModel.targetLocale.value = temp2
        }

        binding.starButton.setOnClickListener {
            // Both branches apply the same LISTENER check and differ only in which side's busy
            // text they show. The mic tags are not checked here.
            if (mainViewModel.activeRole == CommunicationActivity.Side.SOURCE) {
                if (currentTranslateStatus == CommunicationActivity.SpeechStatus.LISTENER) {
                    Toast.makeText(this, sourceAudioBusyText, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            } else {
                if (currentTranslateStatus == CommunicationActivity.SpeechStatus.LISTENER) {
                    Toast.makeText(this, targetAudioBusyText, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            mainViewModel.pauseSpeech()

            // The history is saved on the IO dispatcher while StarMarkActivity is started at once,
            // so the two run concurrently.
            lifecycleScope.launch(Dispatchers.IO) { saveCurrentHistory(this@FaceToFaceActivity) }

            startActivityForResult(Intent(this, StarMarkActivity::class.java).also {
                it.putExtra("HISTORY_ID", "")
            }, 100)
        }

        binding.sourceMic.setOnClickListener {
            // The side-specific UI changes apply only when recording actually started. The label
            // shows the tap-to-translate prompt and the other mic is disabled until
            // setSpeechActive(false) re-enables it.
            if (startVoiceInput(it, CommunicationActivity.Side.SOURCE)) {
                mainViewModel.langSlot = LanguageViewModel.LangSlot.SOURCE
                binding.sourceLabel.setText(R.string.mol_face_click_translate)
                mainViewModel.targetLanguageName.value?.also {
                    binding.targetLabel.text = it
                }
                binding.targetMic.isEnabled = false
            }
            // This event is logged on every tap, including taps that stop a recording or fail a
            // check, because it sits outside the if.
            DataAnalysisHelper.logEvent(this, "FA_voice_input_success", hashMapOf("type" to "1"))
        }

        binding.targetMic.setOnClickListener {
            if (startVoiceInput(it, CommunicationActivity.Side.TARGET)) {
                mainViewModel.langSlot = LanguageViewModel.LangSlot.TARGET
                binding.targetLabel.setText(R.string.mol_face_click_translate)
                mainViewModel.sourceLanguageName.value?.also {
                    binding.sourceLabel.text = it
                }
                binding.sourceMic.isEnabled = false
            }
            DataAnalysisHelper.logEvent(this, "FA_voice_input_success", hashMapOf("type" to "2"))
        }

        binding.keyboardButton.setOnClickListener {

            if (currentTranslateStatus == CommunicationActivity.SpeechStatus.LISTENER
                || binding.sourceMic.getTag(R.id.view_speech_status) == true
                || binding.targetMic.getTag(R.id.view_speech_status) == true) {
                Toast.makeText(this, sourceAudioBusyText, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Without a connection, the tap only shows a toast and logs a failure event. The text
            // fragment still opens below in both cases.
            val manager = MoLContentProvider.mApplicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            if (manager.activeNetworkInfo == null || manager.activeNetworkInfo!!.isConnected == false) {
                Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                DataAnalysisHelper.logEvent(this, "FA_keyboard_input_fail")
            } else {
                DataAnalysisHelper.logEvent(this, "FA_keyboard_input_success")
            }

            mainViewModel.pauseSpeech()
            val textTranslateFragment = TextTranslateFragment(mainViewModel)
            textTranslateFragment.show(supportFragmentManager, TextTranslateFragment.TAG)
        }

        // Until this runs, audioManager is null, so the recording-configuration check and the
        // focus request in startVoiceInput are skipped.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        DataAnalysisHelper.logEvent(this, "Face_enter")
    }

    /**
     * Event codes follow the names written in the log lines. 100 is ready, 101 begin, 102 partial,
     * 103 end, 104 finish, 108 error and 109 volume. Every other code is ignored.
     */
    override fun onEvent(event: Int, bundle: Bundle?) {
        when (event) {
            100 -> {
                AppLogger.log("EventListener", "CALLBACK_STT_READY")
                // A short vibration tells the user the recognizer is ready to hear them.
                VibrationHelper.vibrator?.vibrate(100L)
            }
            101 -> {
                AppLogger.log("EventListener", "CALLBACK_STT_BEGIN")
                currentTranslateStatus = CommunicationActivity.SpeechStatus.LISTENER
                setSpeechActive(true)
            }
            102 -> {
                val text = bundle?.getString("extra_stt_partial")
                AppLogger.log("EventListener", "CALLBACK_STT_PARTIAL  text=$text")
                setSpeechActive(true)
            }
            104 -> {
                val text = bundle?.getString("extra_stt_partial")
                // COMPLATE is set before handling the text, so a 108 error that arrives later for
                // this same recognition is dropped by the check below.
                currentTranslateStatus = CommunicationActivity.SpeechStatus.COMPLATE

                if (!text.isNullOrBlank()) {
                    // Clearing this flag makes refreshCurrentText show the side's default text,
                    // rather than the tag-based text, if the translation fails.
                    mainViewModel.hasInitialized = false
                    onSpeechResult(text)
                }
                AppLogger.log("EventListener", "CALLBACK_STT_FINISH  text=$text")
                setSpeechActive(false)
            }
            103 -> {
                AppLogger.log("EventListener", "CALLBACK_STT_END")
                setSpeechActive(false)
            }
            108 -> {
                setSpeechActive(false)
                // errors after a finished recognition are ignored
                if (currentTranslateStatus == CommunicationActivity.SpeechStatus.COMPLATE) {
                    // setSpeechActive(false) above has already run, so the mic state is reset even
                    // when the error itself is ignored.
                    return
                }
                val error = bundle?.getInt("extra_error_code")
                AppLogger.log("EventListener", "CALLBACK_ERROR  error=$error")
                when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> {
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_CLIENT -> {
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_NETWORK -> {
                        Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                        Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_NO_MATCH -> {
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_SERVER -> {
                        resetAfterError(error)
                    }
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                        resetAfterError(error)
                    }
                    // Any code not listed here still clears the mic state in the line above but
                    // leaves the adapter text unchanged.
                    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> {
                        resetAfterError(error)
                    }
                }
            }

            109 -> {
                val volume: Float = bundle?.getFloat("extra_stt_volume") ?: 0.0f
                // The percentage is clamped to at least 1, and both values are only logged.
                var volumePercent = bundle?.getInt("extra_stt_volume_percent") ?: 1
                if (volumePercent <= 0) volumePercent = 1
                AppLogger.log("EventListener", "CALLBACK_STT_VOLUME  volume=$volume  volumePercent=$volumePercent")
            }
        }
    }

    private fun requestAudioFocus() {
        // The listener is never set back to null, so focus is requested only on the first voice
        // input in this activity instance.
        if (audioFocusChangeListener != null) return
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Log.d("FaceToFace", "init: 音頻焦點——————————AUDIOFOCUS_LOSS")
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    Log.d("FaceToFace", "init: 音頻焦點——————————AUDIOFOCUS_LOSS_TRANSIENT, currentTranslateStatus:$currentTranslateStatus, ")
                    // A transient focus loss pauses playback only while the recognizer is not
                    // listening, which leaves an ongoing recording untouched.
                    if (currentTranslateStatus != CommunicationActivity.SpeechStatus.LISTENER) {
                        mainViewModel.pauseSpeech()
                    }
                }
            }
        }
        audioManager?.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun startVoiceInput(view: View, targetSide: CommunicationActivity.Side): Boolean {
        // Voice input depends on a separate service package. If that package is not installed, the
        // method returns false before touching any state.
        val hiServiceInstalled = try {
            applicationContext.packageManager.getApplicationInfo("com.cylerex.hiservice", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        if (! hiServiceInstalled) {
            Toast.makeText(this, R.string.bing_servive_failure, Toast.LENGTH_SHORT).show()
            return false
        }

        // A mic that carries the recording tag acts as a stop button. It stops the helper, ends
        // the countdown, clears the tags, shows the active side's fallback text, and returns
        // false.
        if (view.getTag(R.id.view_speech_status) == true) {
            Log.d("FaceToFace", "stopVoice:停止录音 ")
            speechController.currentHelper?.stop()
            disposables.clear()
            setSpeechActive(false)
            when (mainViewModel.activeRole) {
                CommunicationActivity.Side.SOURCE -> {
                    faceAdapter?.also { adapter ->
                        adapter.setText(sourceErrorText, binding.faceList)
                    }
                }
                CommunicationActivity.Side.TARGET -> {
                    faceAdapter?.also { adapter ->
                        adapter.setText(targetErrorText, binding.faceList)
                    }
                }
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Returns false right after asking for the permission, so recording starts only on
                // a later tap once the permission has been granted.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 200)
                return false
            }
            val manager = MoLContentProvider.mApplicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val connected = manager.activeNetworkInfo?.isConnected == true
            if (! connected) {
                Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                DataAnalysisHelper.logEvent(this, "FA_voice_input_fail", hashMapOf("errorcode" to "1"))
                return false
            }

            val configurations = audioManager?.activeRecordingConfigurations

            // A non-empty list means some client is already recording audio, so this recording is
            // refused.
            if (configurations?.isNotEmpty() == true) {
                Toast.makeText(this, R.string.Audio_busy, Toast.LENGTH_SHORT).show()
                return false
            }

            val mTelephonyManager: TelephonyManager =
                MoLContentProvider.mApplicationContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            if (mTelephonyManager.callState != TelephonyManager.CALL_STATE_IDLE) {
                Toast.makeText(this, R.string.Audio_busy, Toast.LENGTH_SHORT).show()
                return false
            }

            // The role is set before the language is chosen and before the adapter is told which
            // side is speaking, because both of those steps read activeRole.
            mainViewModel.activeRole = targetSide
            setSpeechActive(true)
            val sourceLocale = mainViewModel.sourceLocale.value
            val targetLocale = mainViewModel.targetLocale.value
            if (sourceLocale != null && targetLocale != null) {
                when (mainViewModel.activeRole) {
                    CommunicationActivity.Side.SOURCE -> {
                        // Only the language part of the locale is given to the recognizer. When
                        // either locale is null, the previous speechLanguage is kept.
                        speechController.config.speechLanguage = sourceLocale.language
                        speechController.currentHelper = null
                    }
                    CommunicationActivity.Side.TARGET -> {
                        speechController.config.speechLanguage = targetLocale.language
                        speechController.currentHelper = null
                    }
                }
            }
            requestAudioFocus()
            if (mainViewModel.activeRole == CommunicationActivity.Side.SOURCE) {
                faceAdapter?.also { adapter ->
                    adapter.setSpeaking(true, MAX_RECORDING_SECONDS, binding.faceList)
                }
            } else {
                faceAdapter?.also { adapter ->
                    adapter.setSpeaking(false, MAX_RECORDING_SECONDS, binding.faceList)
                }
            }
            startCountdown()

            // Playback is paused and any existing helper is released before a new helper is
            // created and started, so the recognizer does not overlap with audio output.
            mainViewModel.pauseSpeech()
            speechController.currentHelper?.release()
            speechController.currentHelper = speechController.start()
            speechController.currentHelper?.start()
            setSpeechActive(true)
            return true
        }
        return false
    }

    /**
     * Both mics always get the same tag, which is why a tap on either one, or on the other
     * buttons, sees the recording state. Passing false also re-enables both mics and restores both
     * labels to the language names.
     */
    private fun setSpeechActive(isListening: Boolean) {
        binding.sourceMic.setTag(R.id.view_speech_status, isListening)
        binding.targetMic.setTag(R.id.view_speech_status, isListening)
        if (! isListening) {
            binding.sourceMic.isEnabled = true
            binding.targetMic.isEnabled = true
            mainViewModel.targetLanguageName.value?.also {
                binding.targetLabel.text = it
            }
            mainViewModel.sourceLanguageName.value?.also {
                binding.sourceLabel.text = it
            }
        }
    }

    private fun startCountdown() {
        // Clearing first ensures that only one countdown runs at a time.
        disposables.clear()
        // The first tick comes at once, and take(21) emits ticks 0 through 20 over about 20
        // seconds.
        val countdown = Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(MAX_RECORDING_SECONDS.toLong() + 1)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { currentTranslateStatus = CommunicationActivity.SpeechStatus.LISTENER }
            .doOnComplete {
                setSpeechActive(true)
                Log.d("FaceToFace", "stopVoice:停止录音 ")
                speechController.currentHelper?.stop()
            }
            .doOnError { e ->
                setSpeechActive(false)
                e.printStackTrace()
            }
            .subscribe {
                Log.i("FaceToFace", "倒计时: it:$it")
                setSpeechActive(true)
                faceAdapter?.run {
                    // The remaining time is 20 minus the tick. Tick 0 shows 20, tick 5 shows 15,
                    // and tick 20 shows 0, where the mics are also marked idle.
                    updateCountDown((MAX_RECORDING_SECONDS - it).toInt(), binding.faceList)
                }
                if (it == MAX_RECORDING_SECONDS.toLong()) setSpeechActive(false)
            }
        disposables.add(countdown)
    }

    private fun onSpeechResult(text: String) {
        // The recognized text is posted first, and then the countdown is cancelled so it cannot
        // stop the helper or reset the mics again later.
        mainViewModel.translatedText.postValue(text)
        disposables.clear()
        setSpeechActive(false)
        // A missing locale turns into an empty code rather than aborting, unlike the typed-text
        // path, which returns.
        val sourceCode = mainViewModel.sourceLocale.value?.language ?: ""
        val targetCode = mainViewModel.targetLocale.value?.language ?: ""
        val currentCode = if (mainViewModel.activeRole == CommunicationActivity.Side.SOURCE) sourceCode else targetCode
        val targetLanguageCode: String = if (mainViewModel.activeRole == CommunicationActivity.Side.SOURCE) targetCode else sourceCode

        mainViewModel.updateUsedLanguage(currentCode, true)
        mainViewModel.updateUsedLanguage(targetLanguageCode, false)

        AppConfig.AppConfigHolder.repository.translate(text, currentCode, targetLanguageCode).observe(this, translateResultObserver)
    }

    /**
     * A failed Result becomes state 1 with a null target language, and translateText treats that
     * as "show the status text again".
     */
    private val translateResultObserver = Observer<Result<CompleteTextResult>> {
        val result = it.getOrNull()
        translateText(result?.state ?: 1,  result?.translationText, result?.targetLanguage, result?.sourceLanguage)
    }

    private fun translateText(result: Int, text: String?, targetName: String?, sourceName: String?) {
        // An empty target language counts as a failed translation, whatever the state value is.
        if(targetName.isNullOrEmpty()) {
            refreshCurrentText()
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                // State 0 builds a history item off the main thread and inserts it on the main
                // thread. State 1 restores the status text. Any other state does nothing.
                when(result) {
                    0 -> {
                        val subtitle = text ?: ""
                        val friendMsg: HistoryItem? = historyViewModel.fetchHistoryItem(mainViewModel, targetName, sourceName, subtitle)
                        withContext(Dispatchers.Main) {
                            insertHistory(friendMsg)
                        }
                    }
                    1 -> withContext(Dispatchers.Main) {
                        refreshCurrentText()
                    }
                }
            }
        }
    }

    private fun insertHistory(friendMsg: HistoryItem?) {
        val faceAdapter = this.faceAdapter ?: return
        faceAdapter.also {
            // The pending message is cleared first, and only then is the new item added.
            it.setMessage(null, null, null, binding.faceList)
            val history = it.history
            if(friendMsg == null || history == null) {
                binding.faceList.scrollToPosition(it.itemCount - 1)
                it.notifyDataSetChanged()
            } else if (history.none { item -> item.id == friendMsg.id }) {
                history.add(friendMsg)
                binding.faceList.scrollToPosition(it.itemCount - 1)
                it.notifyDataSetChanged()
            }
        }
    }

    private fun refreshCurrentText() {
        // The flag is cleared on each speech result (event 104), so a failed spoken translation
        // shows the active side's default label. The tag-based text is used only while the flag is
        // true.
        if(mainViewModel.hasInitialized) {
            val currentText = LanguageNames.tagNames.value[mainViewModel.sourceTag] ?: ""
            faceAdapter?.setText(currentText, binding.faceList)
        } else {
            when(mainViewModel.activeRole) {
                CommunicationActivity.Side.SOURCE -> faceAdapter?.setText(sourceDefaultText, binding.faceList)
                CommunicationActivity.Side.TARGET -> faceAdapter?.setText(targetDefaultText, binding.faceList)
            }
        }
    }

    private fun resetAfterError(error: Int) {
        // The status is reset to EMPTY, so the COMPLATE check in onEvent no longer applies until
        // the next recognition finishes.
        currentTranslateStatus = CommunicationActivity.SpeechStatus.EMPTY
        disposables.clear()
        setSpeechActive(false)

        if (mainViewModel.activeRole == CommunicationActivity.Side.SOURCE) {
            when(error) {
                // A speech timeout maps to the timeout text and a busy recognizer to the side's
                // error text. Every other error shows the side's silence text.
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> showSourceText(sourceSpeechErrorText)
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> showSourceText(sourceNetErrorText)
                else -> showSourceText(sourceReceivingText)
            }
        } else {
            when(error) {
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> showTargetText(targetSpeechErrorText)
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> showTargetText(targetNetErrorText)
                else -> showTargetText(targetReceivingText)
            }
        }
    }

    private fun showSourceText(text: String) {
        // Both show helpers write to the same adapter call, so which side is affected depends only
        // on the text passed in.
        faceAdapter?.setText(text, binding.faceList)
    }

    private fun showTargetText(text: String) {
        faceAdapter?.setText(text, binding.faceList)
    }

    companion object {
        /**
         * Used both as the countdown length and as the starting value the adapter shows, so
         * changing it changes both.
         */
        private const val MAX_RECORDING_SECONDS: Int = 20
    }
}
