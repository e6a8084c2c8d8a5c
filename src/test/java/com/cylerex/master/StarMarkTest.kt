/*
 * Checks starring of conversation bubbles and the StarMarkActivity that lists them. Each test
 * starts with one translated "hello" bubble, and tapStar taps a star and waits for its toast. One
 * test stars the bubble, opens the starred list with the intent the star button fires, unstars it
 * there and reads the stored record. One swaps a TestScheduler in for the io scheduler to leave
 * the list before its load runs. One stars and unstars on the conversation and checks that
 * HistoryViewModel's status stays unset.
 */
package com.cylerex.master

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.fenretro.FaceToFaceActivity
import com.cylerex.master.ui.history.HistoryViewModel
import com.cylerex.master.ui.mark.StarMarkActivity
import common.FaceAdapter
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.HistoryStore

@RunWith(AppTestRunner::class)
class StarMarkTest {
    private lateinit var activity: FaceToFaceActivity
    private val adapter get() = activity.binding.faceList.adapter as FaceAdapter

    @Before
    fun setUp() {
        activity = Host.launchConversation().get() as FaceToFaceActivity
        Host.say(activity, "hello")
    }

    /**
     * star is a function so each call binds a fresh holder. Resetting the toasts first keeps an
     * earlier toast with the same text from ending the wait at once.
     */
    private fun tapStar(star: () -> android.view.View, toast: String) {
        ShadowToast.reset()
        star().performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun starredBubbleIsListedAndUnstarredThere() {
        tapStar({ Host.bubble(activity.binding.faceList, 0).star }, "Starred")
        // A new holder is bound here, so its selected state comes from the adapter's data, not
        // from the tapped view.
        assertTrue(Host.bubble(activity.binding.faceList, 0).star.isSelected)
        activity.binding.starButton.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StarMarkActivity::class.java.name, started.intent.component!!.className)

        // The started activity is built from the captured intent, since Robolectric only records
        // it.
        val marks = Robolectric.buildActivity(StarMarkActivity::class.java, started.intent).setup().get()
        val list = marks.findViewById<RecyclerView>(R.id.star_list)!!
        Host.waitFor { list.adapter!!.itemCount == 1 }
        val holder = list.adapter!!.let { it.createViewHolder(list, 0).also { h -> it.bindViewHolder(h, 0) } } as FaceAdapter.BubbleHolder
        assertEquals("[af] hello", holder.translation.text)
        tapStar({ holder.star }, "Unstarred")
        Host.waitFor { list.adapter!!.itemCount == 0 }
        // The record is looked up by the conversation item's id; unstarring in the list must also
        // be saved.
        val stored = HistoryStore.database().findHistory(adapter.history!!.single().id.toString())!!
        assertEquals(false, stored.starred)
    }

    @Test
    fun leavingTheStarredListBeforeItLoadsDropsTheLoad() {
        val io = TestScheduler()
        // io work now waits in the TestScheduler until triggerActions, which runs only after the
        // activity is destroyed.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            val marks = Robolectric.buildActivity(StarMarkActivity::class.java).setup()
            val model = ViewModelProvider(marks.get())[HistoryViewModel::class.java]
            marks.pause().stop().destroy()
            io.triggerActions()
            Host.waitFor { true }
            assertNull(model.historyLiveData.value)
        } finally {
            // Restores the real io scheduler so later tests are not left with the queued one.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
    }

    @Test
    fun unstarOnTheConversationDoesNotReloadAList() {
        val model = ViewModelProvider(activity)[HistoryViewModel::class.java]
        tapStar({ Host.bubble(activity.binding.faceList, 0).star }, "Starred")
        tapStar({ Host.bubble(activity.binding.faceList, 0).star }, "Unstarred")
        assertNull(model.statusLiveData.value)
    }
}
