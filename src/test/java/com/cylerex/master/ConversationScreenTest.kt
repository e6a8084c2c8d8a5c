/*
 * Drives FaceToFaceActivity through the ActivityController that Host.launchConversation returns.
 * It checks the language pair restored from storage and its swap, the target defaults, that every
 * button answers with a busy toast while the microphone listens, that the system font scale has no
 * effect, and the pause, resume and destroy handling of the used-language lists and the speech
 * service.
 */
package com.cylerex.master

import android.media.AudioManager
import android.preference.PreferenceManager
import app.fenretro.FaceToFaceActivity
import app.fenretro.SRC_USED_KEY
import com.cylerex.master.ui.main.LanguageViewModel
import cache.CacheManager
import com.hiservice.connect.HiServiceConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(AppTestRunner::class)
class ConversationScreenTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<*>
    private lateinit var activity: FaceToFaceActivity

    /**
     * Each call replaces controller and activity; later checks see only the newest launch.
     */
    private fun launch() {
        controller = Host.launchConversation()
        activity = controller.get() as FaceToFaceActivity
    }

    @Test
    fun restoresTheStoredPairAndSwapsIt() {
        // Source goes in CacheManager's own preferences, target under targetLocaleKey in the
        // default ones, the two places the activity reads; commit writes before launch.
        CacheManager.setSourceLocale(app, "de")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("targetLocaleKey", "fr").commit()
        launch()
        assertEquals("German", activity.binding.sourcePlayButton.text)
        assertEquals("French", activity.binding.targetPlayButton.text)
        activity.binding.swapButton.performClick()
        Host.waitFor { true }
        assertEquals("French", activity.binding.sourcePlayButton.text)
        assertEquals("German", activity.binding.targetPlayButton.text)
        // The swap changes the view model's source locale, not only the labels.
        assertEquals(Locale.forLanguageTag("fr"), activity.binding.viewModel!!.sourceLocale.value)
    }

    @Test
    fun englishSourceDefaultsToAfrikaansTargetAndOthersToEnglish() {
        // With nothing stored, the source falls back to the device language, expected here to be
        // English, which pairs with Afrikaans.
        launch()
        assertEquals("Afrikaans", activity.binding.targetPlayButton.text)
        // Stored before the second launch, so the new activity reads "es" and gets English.
        CacheManager.setSourceLocale(app, "es")
        launch()
        assertEquals("English", activity.binding.targetPlayButton.text)
    }

    @Test
    fun buttonsAreBusyWhileListening() {
        launch()
        // Starts listening on the source side; the buttons below are pressed while it listens.
        activity.binding.sourceMic.performClick()
        Host.waitFor { true }
        val screen = activity.binding
        for (button in listOf(screen.sourcePlayButton, screen.targetPlayButton, screen.swapButton, screen.keyboardButton, screen.starButton)) {
            // Cleared so each button's toast is checked on its own.
            ShadowToast.reset()
            button.performClick()
            Host.waitFor { true }
            // The target button's busy text is expected in that side's language, Afrikaans; every
            // other button gives the source side's English.
            val expected = if (button == screen.targetPlayButton) "Die mikrofoon is besig" else "The microphone is busy"
            assertEquals(expected, ShadowToast.getTextOfLatestToast())
        }
        // No button acted: the source language is unchanged and no dialog fragment opened.
        assertEquals("English", screen.sourcePlayButton.text)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun systemFontSizeDoesNotScaleTheScreen() {
        // Set before launch, so the activity starts under a doubled font scale.
        RuntimeEnvironment.setFontScale(2f)
        launch()
        val metrics = activity.resources.displayMetrics
        // Equal values mean text is sized without the system font scale.
        assertEquals(metrics.density, metrics.scaledDensity, 0f)
    }

    @Test
    fun pauseSavesResumeRestoresAndLeavingReleases() {
        launch()
        Host.say(activity, "hello")
        val model = activity.binding.viewModel!!
        // Speaking adds the source language "en" to the used list.
        Host.waitFor { model.srcUsedList.contains("en") }
        // Appended directly, bypassing addUsedLanguage, so the order is "en" then "zh".
        model.srcUsedList.add("zh")
        controller.pause()
        // Pausing writes the list joined with commas, here "en,zh".
        Host.waitFor { LanguageViewModel.getLanguagePrefs(model).getString(SRC_USED_KEY, null) == "en,zh" }
        model.srcUsedList.clear()
        controller.resume()
        // Resuming reloads the list from preferences in stored order.
        Host.waitFor { model.srcUsedList.toList() == listOf("en", "zh") }
        activity.binding.backButton.performClick()
        assertTrue(activity.isFinishing)

        // Leaving releases the speech service and the audio focus that voice input took.
        controller.pause().stop().destroy()
        // Destroying must unregister the utterance callbacks that playback registered.
        Host.waitFor { HiServiceConnection.callbacks.isEmpty() }
        // A non-null last abandoned listener shows the audio focus was given back.
        assertNotNull(shadowOf(activity.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusListener)
    }
}
