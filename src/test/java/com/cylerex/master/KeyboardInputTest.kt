/*
 * Checks the keyboard input sheet, TextTranslateFragment, that the keyboard button opens over the
 * conversation. Typed text is trimmed and becomes a translated bubble. The source and target tabs
 * each keep their own draft, capped at 200 characters with a count shown. Blank text is cleared,
 * and text sent offline is refused with the network error toast while the sheet stays open.
 */
package com.cylerex.master

import app.fenretro.FaceToFaceActivity
import app.translate.TextTranslateFragment
import common.FaceAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class KeyboardInputTest {
    private lateinit var activity: FaceToFaceActivity
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag(TextTranslateFragment.TAG) as TextTranslateFragment?

    @Before
    fun setUp() {
        activity = Host.launchConversation().get() as FaceToFaceActivity
        activity.binding.keyboardButton.performClick()
        Host.waitFor { fragment?.view != null }
    }

    @Test
    fun typedTextBecomesATranslatedBubble() {
        val input = fragment!!.binding
        assertEquals("Translate", input.tvTextTranslate.text)
        assertEquals("Enter text", input.etTextTranslate.hint)
        // The surrounding spaces are dropped, so history holds "hello", and the stub translation
        // marks it with the target tag, giving "[af] hello".
        input.etTextTranslate.setText("  hello ")
        input.tvTextTranslate.performClick()
        Host.waitFor { fragment == null }
        val list = activity.binding.faceList
        val adapter = list.adapter as FaceAdapter
        Host.waitFor { adapter.history!!.isNotEmpty() }
        assertEquals("hello", adapter.history!!.single().sourceText)
        assertEquals("[af] hello", Host.bubble(list).translation.text)
    }

    @Test
    fun tabsKeepDraftsWithinTheLimit() {
        val input = fragment!!.binding
        input.etTextTranslate.setText("abc")
        // The counter reads length/limit: "abc" gives 3/200, and the 250 typed characters below
        // are cut to 200.
        assertEquals("3/200", input.tvTextTranslateNum.text)
        input.tvTextTranslateTarget.performClick()
        assertEquals("", input.etTextTranslate.text.toString())
        input.etTextTranslate.setText("x".repeat(250))
        assertEquals("200/200", input.tvTextTranslateNum.text)
        // Switching tabs swaps drafts: back on the source tab "abc" returns, and the target tab
        // still holds its 200 characters.
        input.tvTextTranslateSource.performClick()
        assertEquals("abc", input.etTextTranslate.text.toString())
        input.tvTextTranslateTarget.performClick()
        assertEquals(200, input.etTextTranslate.text.length)
    }

    @Test
    fun blankInputIsClearedAndOfflineInputRefused() {
        val input = fragment!!.binding
        input.etTextTranslate.setText("   ")
        input.tvTextTranslate.performClick()
        // An always-true condition just runs the main looper once, so posted work finishes before
        // the checks.
        Host.waitFor { true }
        assertEquals("", input.etTextTranslate.text.toString())
        input.etTextTranslate.setText("hello")
        Host.setOnline(false)
        input.tvTextTranslate.performClick()
        Host.waitFor { true }
        assertEquals(activity.getString(R.string.main_net_error), ShadowToast.getTextOfLatestToast())
        assertTrue(fragment!!.isAdded)
        // When offline, no request reaches the view model.
        assertNull(activity.binding.viewModel!!.translateRequest.value)
    }
}
