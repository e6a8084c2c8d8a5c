/*
 * Holds playback state for a result screen. progressCallback turns speech start and done into
 * START and END on stateLiveData, while pausePlayback persists the config on an IO coroutine and
 * then posts PAUSE.
 */
package com.cylerex.master.ui.main

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.hiservice.aidl.UtteranceProgressCallback
import config.AppConfig
import model.HistoryItem
import com.cylerex.translate.framework.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import activity.ResultRepository

class ResultViewModel (repository: ResultRepository, val ctx: Application) : BaseViewModel() {
    var rotationEnabled: Boolean = false
    var currentHistory: HistoryItem? = null

    val stateLiveData: MutableLiveData<PlaybackState> = MutableLiveData<PlaybackState>()

    fun pausePlayback() {
        viewModelScope.launch(Dispatchers.IO) {
            AppConfig.AppConfigHolder.config.persist()
            // postValue is used because this runs on Dispatchers.IO. PAUSE is posted only after
            // persist() returns.
            stateLiveData.postValue(PlaybackState.PAUSE)
        }
    }

    enum class PlaybackState(value: Int) {
        START(0), PAUSE(1), END(2)
    }

    /**
     * Like the history model's callback, onError posts nothing, so stateLiveData keeps its
     * previous value on failure.
     */
    val progressCallback = object : UtteranceProgressCallback.Stub() {
        override fun onStart(utteranceId: String?) {
            stateLiveData.postValue(PlaybackState.START)
        }

        override fun onDone(utteranceId: String?) {
            stateLiveData.postValue(PlaybackState.END)
        }

        override fun onError(utteranceId: String?) {

        }
    }
}
