package com.cylerex.master

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.fenretro.FaceToFaceActivity
import common.FaceAdapter
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The host's part that Android plays for the app: a device with the speech service installed,
 * the microphone permission granted and the auto-rotate setting on. The manifest's provider is
 * created at app start by AppTestRunner.
 */
object Host {
    /**
     * Package that must be installed for voice input; removing it makes the mic refuse, as
     * VoiceInputTest checks.
     */
    const val SPEECH_SERVICE = "com.cylerex.hiservice"

    /**
     * Run before each launch. Tests also call it to undo a changed permission or removed package.
     */
    fun prepareDevice() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = SPEECH_SERVICE
            applicationInfo = ApplicationInfo().apply { packageName = SPEECH_SERVICE }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // Each test is a new app process: forget the Application that an earlier test's process
        // left in the view model factory.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Launches the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails here if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Starts the app on the conversation screen, once its language names are shown. */
    fun launchConversation(): ActivityController<Activity> {
        prepareDevice()
        val controller = launch()
        // The language names load in the background; the button text stays empty until they
        // arrive.
        waitFor { (controller.get() as FaceToFaceActivity).binding.sourcePlayButton.text.isNotEmpty() }
        return controller
    }

    /** The source side says a text, and its translated bubble is added. */
    fun say(activity: FaceToFaceActivity, text: String) {
        val history = (activity.binding.faceList.adapter as FaceAdapter).history!!
        // The size is taken first so that a later say waits for its own bubble, not an earlier
        // one.
        val before = history.size
        activity.binding.sourceMic.performClick()
        hear(text)
        waitFor { history.size > before }
    }

    /** Turns the device's network off or on. */
    fun setOnline(online: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // A null active network reads as offline, and the stub's translate then fails.
        val info = if (online) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true
        ) else null
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    /** The recognizer's final result, as the device's speech recognition reports it. */
    fun hear(text: String) {
        // Acts on the most recently created recognizer, so a mic must have been tapped first.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    /** A bubble of the conversation list, bound as the list binds it. */
    fun bubble(list: RecyclerView, position: Int = list.adapter!!.itemCount - 1): FaceAdapter.BubbleHolder {
        val adapter = list.adapter as FaceAdapter
        return adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, position) }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs the posted main-thread work. The sleep lets background threads go on
            // between passes.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is checked at least once before the timeout, so waitFor { true } just
            // drains the looper once.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }
}
