/*
 * Checks the enlarged view of a conversation bubble, the TranslateResultFragment shown when a
 * bubble is tapped. Each test starts from a conversation holding one said phrase, so the bubble to
 * tap is at position 0. openBubble taps it and returns the fragment once its text is bound. One
 * test plays the bubble and closes it, following the play button's animation and the view model's
 * playback state; the other feeds angles to a RotationListener and then turns the system
 * auto-rotate setting off.
 */
package com.cylerex.master

import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.fenretro.FaceToFaceActivity
import app.translate.RotationListener
import app.translate.TranslateResultFragment
import com.cylerex.master.ui.main.LanguageViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class EnlargedBubbleTest {
    private lateinit var activity: FaceToFaceActivity
    /**
     * Null once the fragment is removed, which is what the close step waits for.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag(TranslateResultFragment.TAG) as TranslateResultFragment?

    @Before
    fun setUp() {
        activity = Host.launchConversation().get() as FaceToFaceActivity
        Host.say(activity, "good morning")
    }

    private fun openBubble(): TranslateResultFragment {
        Host.bubble(activity.binding.faceList, 0).itemView.performClick()
        Host.waitFor { fragment?.view != null && fragment!!.binding.contentText.text.isNotEmpty() }
        return fragment!!
    }

    @Test
    fun tapOpensTheBubbleEnlargedWithReplay() {
        val result = openBubble().binding
        assertEquals("[af] good morning", result.contentText.text.toString())
        assertEquals(View.VISIBLE, result.playButton.visibility)
        result.playButton.performClick()
        val conversation = activity.binding.viewModel!!
        // The button's drawable is an AnimationDrawable only while playback runs, so its return to
        // a still drawable marks the end, after which the state must read END.
        Host.waitFor { result.playButton.drawable is AnimationDrawable }
        Host.waitFor { conversation.playbackState.value == LanguageViewModel.PlaybackState.START }
        Host.waitFor(5000) { result.playButton.drawable !is AnimationDrawable }
        assertEquals(LanguageViewModel.PlaybackState.END, conversation.playbackState.value)
        result.closeButton.performClick()
        Host.waitFor { fragment == null }
    }

    @Test
    fun turnsWithThePhoneOnlyWhileAutoRotateIsOn() {
        val result = openBubble()
        val sensor = RotationListener(result, activity)
        // Each pair is an angle and the index expected after it: 45 after 270 leaves the index at
        // 1, and the final 90 brings it back to -1.
        for ((angle, index) in listOf(90 to -1, 270 to 1, 45 to 1, 185 to 2, 355 to 0, 90 to -1)) {
            sensor.onOrientationChanged(angle)
            assertEquals(index, result.orientationIndex)
        }
        // Lets 600 ms of main-looper time pass so the turn to the last index, -1, reaches the view
        // as -90 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(-90f, result.binding.rotateView.rotation)

        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        // The notifyChange on the setting's URI tells content observers of the change, and the
        // test then waits until the view model has rotation off.
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null)
        Host.waitFor { !result.viewModel.rotationEnabled }
        // With auto-rotate off, a new angle must leave the index at -1 and the fragment open.
        sensor.onOrientationChanged(270)
        assertEquals(-1, result.orientationIndex)
        assertTrue(result.isAdded)
    }
}
