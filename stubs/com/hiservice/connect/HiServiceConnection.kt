// Stand-in for the speech service's client and the service behind it (speech output and the
// translation server, a host that is not rebuilt here). It speaks nothing: it reports onStart and,
// after a time that grows with the text, onDone to the registered callbacks, and stops on pause.
// Its translation is the text marked with the target language; it fails for a blank text or
// language, and when the device has no network, as the real server would be out of reach.
package com.hiservice.connect

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.hiservice.aidl.UtteranceProgressCallback
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object HiServiceConnection {
    internal val callbacks = CopyOnWriteArraySet<UtteranceProgressCallback>()
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var app: Application? = null
    private var utterance: Future<*>? = null

    fun init(app: Application) {
        this.app = app
    }

    @Synchronized
    fun speak(text: String, language: String) {
        pause()
        val id = "$language:${text.hashCode()}"
        callbacks.forEach { it.onStart(id) }
        utterance = worker.schedule({ finish(id) }, 300L + 60L * text.length, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun finish(id: String) {
        utterance = null
        callbacks.forEach { it.onDone(id) }
    }

    @Synchronized
    fun isSpeaking(): Boolean = utterance != null

    @Synchronized
    fun pause() {
        utterance?.cancel(false)
        utterance = null
    }

    fun release() {
        pause()
        callbacks.clear()
    }

    fun translate(text: String, from: String, to: String): String {
        require(text.isNotBlank() && from.isNotBlank() && to.isNotBlank()) { "nothing to translate" }
        val network = (app?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo
        check(network?.isConnected == true) { "translation server out of reach" }
        return "[$to] $text"
    }
}

fun HiServiceConnection.registerUtteranceProgress(callback: UtteranceProgressCallback) {
    callbacks.add(callback)
}

fun HiServiceConnection.unregisterUtteranceProgress(callback: UtteranceProgressCallback) {
    callbacks.remove(callback)
}
