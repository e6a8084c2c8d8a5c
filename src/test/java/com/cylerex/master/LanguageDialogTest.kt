/*
 * Walks through the language picker that opens from the source side's language button. The
 * small-screen qualifier keeps part of the list off screen, so the test can tell whether the
 * letter bar's jump and later scrolling moved it. It reads the group titles, touches the letter
 * bar, and scrolls back to see the bar follow. It then searches and taps a language, checking that
 * the dialog closes and that the chosen tag is cached as the source locale.
 */
package com.cylerex.master

import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fenretro.FaceToFaceActivity
import cache.CacheManager
import com.transsion.widgetslib.view.letter.LetterSelectorLayout
import face.LanguageAdapter
import language.LanguageList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h400dp")
class LanguageDialogTest {
    /**
     * Runs 600 ms of main-looper time so that scrolling and dialog work settle.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    @Test
    fun pickALanguageByLetterBarAndSearch() {
        val activity = Host.launchConversation().get() as FaceToFaceActivity
        activity.binding.sourcePlayButton.performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_view)!!
        val adapter = list.adapter as LanguageAdapter
        // Only title items carry a String payload. With one language per letter, titles and
        // languages alternate, so the S title sits at position 10, which the 400dp-tall screen
        // leaves unlaid.
        val titles = (0 until adapter.itemCount).mapNotNull { adapter.getVisibleItem(it)?.payload as? String }
        assertEquals(listOf("A", "C", "E", "F", "G", "S"), titles)
        val layout = list.layoutManager as LinearLayoutManager
        assertNull(layout.findViewByPosition(10))

        // The letter bar jumps to the group's title, and scrolling back tracks the letter.
        val bar = dialog.findViewById<LetterSelectorLayout>(R.id.letter_selector)!!
        // The stub bar splits its height into 27 rows, "♡" and then A to Z. At 19.5/27 of the
        // height the touch lands in the middle of row 19, which is S.
        val y = bar.height * (19.5f / 27)
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, y, 0))
        settle()
        assertNotNull(layout.findViewByPosition(10))
        assertEquals("S", bar.config.selected)
        list.scrollToPosition(0)
        settle()
        // Scrolling one pixel past the first item moves the top into group A, and the bar must
        // follow.
        list.scrollBy(0, layout.findViewByPosition(0)!!.height + 1)
        settle()
        assertEquals("A", bar.config.selected)

        // The search hides the titles; a tap sets the side's language and closes the picker.
        dialog.findViewById<EditText>(R.id.search_edit)!!.setText("FRE")
        // The search leaves a single match and drops the titles.
        assertEquals(1, adapter.itemCount)
        settle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.waitFor { activity.binding.sourcePlayButton.text == "French" }
        assertFalse(dialog.isShowing)
        assertEquals("fr", CacheManager.getSourceLocale(RuntimeEnvironment.getApplication()).toLanguageTag())
    }
}
