/*
 * Backs a history screen by loading saved translation items from the DAO into historyLiveData with
 * RxJava on the io() scheduler. It also flips and saves an item's star flag, then shows a toast,
 * and relays speech progress from HiServiceConnection into statusLiveData. Rx loader subscriptions
 * go into one CompositeDisposable that onCleared clears. Coroutine work runs in viewModelScope on
 * Dispatchers.IO. registerProgress and unregisterProgress pass the same progressCallback instance,
 * so both must use this field.
 */
package com.cylerex.master.ui.history

import android.app.Application
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.hiservice.aidl.UtteranceProgressCallback
import com.hiservice.connect.HiServiceConnection
import com.hiservice.connect.registerUtteranceProgress
import com.hiservice.connect.unregisterUtteranceProgress
import com.cylerex.master.R
import config.AppConfig
import store.HistoryStore
import db.HistoryDao
import model.HistoryItem
import com.cylerex.master.ui.main.LanguageViewModel
import com.cylerex.translate.framework.BaseViewModel
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both loaders write into historyLiveData, so the list shows whichever of loadHistory or
 * loadStarred last emitted; their subscriptions are disposed when the model is cleared.
 */
class HistoryViewModel (val application: Application, val dao: HistoryDao) : BaseViewModel() {

    val historyLiveData: MutableLiveData<List<HistoryItem>> by lazy {
        MutableLiveData<List<HistoryItem>>()
    }
    /**
     * Fed both by progressCallback and by refreshStarred, so an END here can mean speech finished
     * or a starred-list refresh.
     */
    val statusLiveData: MutableLiveData<LanguageViewModel.PlaybackState> =
        MutableLiveData<LanguageViewModel.PlaybackState>()

    private val disposables = CompositeDisposable()

    fun loadHistory() {
        // postValue is required because emissions arrive on an io() thread, not the main thread.
        disposables.add(dao.getHistory().subscribeOn(Schedulers.io())
            .subscribe{
                    data -> historyLiveData.postValue(data)
            })
    }

    fun loadStarred() {
        disposables.add(dao.getStarred().subscribeOn(Schedulers.io())
            .subscribe{
                    data -> historyLiveData.postValue(data)
            })
    }

    fun refreshStarred() {
        viewModelScope.launch(Dispatchers.IO) {
            // Nothing is persisted or posted when star mark is disabled.
            if (AppConfig.AppConfigHolder.config.isStarMarkEnabled()) {
                AppConfig.AppConfigHolder.config.persist()
                // Reuses END as the refresh signal, so observers of speech end also react to an
                // unstar on the starred list.
                statusLiveData.postValue(LanguageViewModel.PlaybackState.END)
            }
        }
    }

    var starred: Boolean = false
    var selectedId: Int = -1
    var selectedPosition: Int = -1
    var status: LanguageViewModel.PlaybackState = LanguageViewModel.PlaybackState.START
    var currentText: String = ""
    val selectedLiveData: MutableLiveData<HistoryItem> = MutableLiveData<HistoryItem>()
    /**
     * Cleared before each insert in selectHistory, so it holds at most one entry, the last
     * selected id.
     */
    val starredMap: HashMap<Int, Boolean> = HashMap<Int, Boolean>()

    /**
     * Start and done map to START and END; onError posts nothing, so the last state stays on
     * screen.
     */
    val progressCallback = object : UtteranceProgressCallback.Stub() {
        override fun onStart(utteranceId: String?) {
            statusLiveData.postValue(LanguageViewModel.PlaybackState.START)
        }

        override fun onDone(utteranceId: String?) {
            statusLiveData.postValue(LanguageViewModel.PlaybackState.END)
        }

        override fun onError(utteranceId: String?) {

        }
    }

    fun registerProgress() = viewModelScope.launch(Dispatchers.IO) {
        HiServiceConnection.registerUtteranceProgress(progressCallback)
    }

    fun unregisterProgress() = viewModelScope.launch(Dispatchers.IO) {
        HiServiceConnection.unregisterUtteranceProgress(progressCallback)
    }

    fun selectHistory(mHistory: HistoryItem, selected: Boolean) {
        // Every selection resets the range to (0,0) before the new star entry is recorded.
        indexRange.value = Pair(0,0)
        starredMap.clear()
        starredMap.put(mHistory.id, selected)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
        starredMap.clear()
    }

    val indexRange: MutableLiveData<Pair<Int,Int>> = MutableLiveData<Pair<Int, Int>>()

    fun toggleStar(history: HistoryItem,
                   type: String,
                   imageView: ImageView) {
        history.starred = !history.starred
        // Compares currentText with the item id as text. For id 42, currentText "42" matches and
        // starred takes the new flag.
        if (currentText == history.id.toString().trim()) {
            starred = history.starred
        }
        // The timestamp is refreshed on each toggle, whether starring or unstarring.
        history.timestamp = System.currentTimeMillis()
        // The save runs on io(), and the toast is observed on the main thread because Toast must
        // be shown there.
        Flowable.fromCallable { saveHistory(history) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                showStarToast(history, this, type)
            }
    }

    /**
     * Stores the translation just made (the original text is the model's translatedText) and
     * returns it with its id.
     */
    fun fetchHistoryItem(vm: LanguageViewModel, targetName: String, sourceName: String?, subtitle: String): HistoryItem {
        val item = HistoryItem(
            text = subtitle,
            sourceText = vm.translatedText.value ?: "",
            sourceLanguage = sourceName ?: "",
            targetLanguage = targetName
        )
        dao.save(item)
        return item
    }

    companion object {
        private fun saveHistory(history: HistoryItem) {
            // Writes through HistoryStore.database(), not through the dao passed to the
            // constructor.
            HistoryStore.database().save(history)
        }

        private fun showStarToast(
            history: HistoryItem,
            model: HistoryViewModel,
            type: String
        ) {
            if (history.starred) {
                Toast.makeText(
                    model.application,
                    R.string.text_starred_startMark,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    model.application,
                    R.string.text_unstarred_startMark,
                    Toast.LENGTH_SHORT
                ).show()
                // Only an unstar from the "STARMARK_LIST" screen triggers refreshStarred; starring
                // never does.
                if ("STARMARK_LIST" == type) {
                    model.refreshStarred()
                }
            }
        }
    }

}
