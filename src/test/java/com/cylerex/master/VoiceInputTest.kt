/*
 * Checks speech input on both sides of the conversation screen, using Robolectric's speech
 * recognizer and the device that Host prepares. A mic tap adds a listening bubble and disables the
 * other mic. A final result is then translated, stored, and takes that bubble's place. Other tests
 * cover the checks made before listening starts, recognizer errors, a second tap that stops
 * listening, and a translation that fails because the network went off after listening began.
 */
package com.cylerex.master

import android.Manifest
import android.media.AudioManager
import android.media.MediaRecorder
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import app.fenretro.FaceToFaceActivity
import common.FaceAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import store.HistoryStore

@RunWith(AppTestRunner::class)
class VoiceInputTest {
    private lateinit var activity: FaceToFaceActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val list get() = activity.binding.faceList
    private val adapter get() = list.adapter as FaceAdapter
    /**
     * The mic view carries a true tag under R.id.view_speech_status while listening; any other
     * value reads as not listening.
     */
    private val listening get() = activity.binding.sourceMic.getTag(R.id.view_speech_status) == true

    @Before
    fun setUp() {
        activity = Host.launchConversation().get() as FaceToFaceActivity
    }

    @Test
    fun spokenTextBecomesAStoredTranslatedBubble() {
        activity.binding.sourceMic.performClick()
        // While the recognizer waits, the listening bubble at the end of the list shows "20s" and
        // the source label shows the tap-to-translate text.
        Host.waitFor { Host.bubble(list).translation.text == "20s" }
        assertEquals(app.getString(R.string.mol_face_click_translate), activity.binding.sourceLabel.text)
        assertFalse(activity.binding.targetMic.isEnabled)
        Host.hear("good morning")
        Host.waitFor { adapter.history!!.isNotEmpty() }
        val item = adapter.history!!.single()
        assertEquals("good morning", item.sourceText)
        assertEquals("[af] good morning", item.text)
        // The stored record must equal the item in the list, found by its id.
        assertEquals(item, HistoryStore.database().findHistory(item.id.toString()))
        // One item: the listening bubble gave way to the result.
        assertEquals(1, adapter.itemCount)
        assertTrue(activity.binding.targetMic.isEnabled)
    }

    @Test
    fun eachCheckRefusesBeforeListening() {
        // Each entry sets up a device state and names the toast expected, or 0 for a permission
        // request. The states build on each other. The second and third restore the service and
        // the microphone grant through prepareDevice before breaking something else. The fourth
        // and fifth first undo the previous network or recording state.
        val refusals = listOf<Pair<() -> Unit, Int>>(
            { shadowOf(app.packageManager).removePackage(Host.SPEECH_SERVICE) } to R.string.bing_servive_failure,
            { Host.prepareDevice(); shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO) } to 0,
            { Host.prepareDevice(); Host.setOnline(false) } to R.string.main_net_error,
            {
                Host.setOnline(true)
                val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
                audio.setActiveRecordingConfigurations(
                    listOf(audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "other.app")), false
                )
            } to R.string.Audio_busy,
            {
                shadowOf(activity.getSystemService(AudioManager::class.java)).setActiveRecordingConfigurations(emptyList(), false)
                shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            } to R.string.Audio_busy,
        )
        for ((arrange, toast) in refusals) {
            arrange()
            ShadowToast.reset()
            activity.binding.sourceMic.performClick()
            Host.waitFor { true }
            assertFalse(listening)
            // No recognizer may have been created, so each refusal comes before listening starts.
            assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            if (toast == 0) {
                assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
            } else {
                assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun recognizerErrorsShowTheSideText() {
        // Each side's message comes in its own side's language: English for the source and
        // Afrikaans for the target.
        val cases = listOf(
            Triple(activity.binding.sourceMic, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, "Speech timed out"),
            Triple(activity.binding.targetMic, SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "Netwerkfout, probeer asseblief weer"),
            Triple(activity.binding.sourceMic, SpeechRecognizer.ERROR_NO_MATCH, "No speech was heard"),
        )
        for ((mic, error, text) in cases) {
            mic.performClick()
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(error)
            Host.waitFor { true }
            assertEquals(text, Host.bubble(list).translation.text)
            assertFalse(listening)
        }
        // An error that follows a finished result is ignored.
        activity.binding.sourceMic.performClick()
        Host.hear("thanks")
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        Host.waitFor { adapter.history!!.isNotEmpty() }
        assertEquals(1, adapter.itemCount)
        assertEquals("[af] thanks", Host.bubble(list).translation.text)
    }

    @Test
    fun secondTapStopsListening() {
        activity.binding.targetMic.performClick()
        // Waits until listening has begun so that the second tap stops it instead of starting it.
        Host.waitFor { listening }
        activity.binding.targetMic.performClick()
        Host.waitFor { true }
        assertFalse(listening)
        assertTrue(activity.binding.sourceMic.isEnabled)
        // The stop message shows in the target side's language.
        assertEquals("Opname gestop", Host.bubble(list).translation.text)
    }

    @Test
    fun failedTranslationShowsTheSideLabel() {
        activity.binding.sourceMic.performClick()
        // Going offline after listening started lets the checks pass but makes the stub
        // translation fail. The bubble then falls back to the side label "Translate", and nothing
        // is stored.
        Host.setOnline(false)
        Host.hear("good night")
        Host.waitFor { Host.bubble(list).translation.text == "Translate" }
        assertTrue(adapter.history!!.isEmpty())
    }
}
