/*
 * Wraps the platform SpeechRecognizer. The controller's start makes a Helper for the language the
 * config holds at that moment, and Helper.start begins free-form listening with partial results.
 * Each recognizer callback reaches the single listener as an event code and an optional Bundle:
 * text under "extra_stt_partial", the error code, or volume values. A helper goes through start,
 * stop and release, and release destroys its recognizer. The controller never sets currentHelper
 * itself.
 */
package events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Voice input: a helper drives the platform SpeechRecognizer in the config's language and reports
 * its progress to the listener as event codes (100 ready, 101 begin, 102 partial, 103 end,
 * 104 final text, 108 error, 109 volume).
 */
class SpeechController(val config: Config) {

    /**
     * speechLanguage can change; only helpers made later pick up the new value.
     */
    class Config(val context: Context, var speechLanguage: String, val listener: OnEventListener)

    var currentHelper: Helper? = null

    /** A helper for the config's current language. */
    fun start(): Helper = Helper(config.context, config.speechLanguage, config.listener)

    class Helper(context: Context, private val language: String, private val listener: OnEventListener) :
        RecognitionListener {
        // The helper registers itself as listener when built; the platform expects this creation
        // on the main thread.
        private val recognizer = SpeechRecognizer.createSpeechRecognizer(context).also { it.setRecognitionListener(this) }

        fun start() {
            // EXTRA_PARTIAL_RESULTS makes event 102 arrive before the final 104.
            recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            })
        }

        fun stop() = recognizer.stopListening()

        fun release() = recognizer.destroy()

        override fun onReadyForSpeech(params: Bundle?) = listener.onEvent(100, null)

        override fun onBeginningOfSpeech() = listener.onEvent(101, null)

        // Only the top hypothesis is forwarded; with no results the text is null.
        override fun onPartialResults(partialResults: Bundle?) =
            listener.onEvent(102, Bundle().apply { putString(EXTRA_TEXT, firstResult(partialResults)) })

        override fun onEndOfSpeech() = listener.onEvent(103, null)

        override fun onResults(results: Bundle?) =
            listener.onEvent(104, Bundle().apply { putString(EXTRA_TEXT, firstResult(results)) })

        // error is one of SpeechRecognizer's ERROR_ codes.
        override fun onError(error: Int) = listener.onEvent(108, Bundle().apply { putInt("extra_error_code", error) })

        /** rmsdB runs from about -2 to 10; the percent maps that range to 0..100. */
        override fun onRmsChanged(rmsdB: Float) = listener.onEvent(109, Bundle().apply {
            putFloat("extra_stt_volume", rmsdB)
            // For example, rmsdB 4 gives (6 × 100 / 12) = 50; -3 gives -8, clamped to 0; 12 gives
            // 116, clamped to 100.
            putInt("extra_stt_volume_percent", ((rmsdB + 2f) * 100f / 12f).toInt().coerceIn(0, 100))
        })

        // Raw audio and extra recognizer events are ignored.
        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        private fun firstResult(results: Bundle?) =
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
    }

    private companion object {
        /**
         * One key carries both partial and final text; the event code tells them apart.
         */
        const val EXTRA_TEXT = "extra_stt_partial"
    }
}
