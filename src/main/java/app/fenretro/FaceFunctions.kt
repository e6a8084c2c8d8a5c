package app.fenretro

import android.content.Context
import com.cylerex.master.R
import com.cylerex.master.ui.main.LanguageViewModel
import com.cylerex.master.ui.main.LanguageViewModel.Companion.getLanguagePrefs
import com.cylerex.master.ui.main.ResultViewModel
import com.hiservice.connect.registerUtteranceProgress
import config.AppConfig
import language.LanguageList
import store.HistoryStore
import java.util.Locale

/** Preference keys of the recently used languages, for each side. */
const val SRC_USED_KEY = "src_used_languages"
const val DST_USED_KEY = "dst_used_languages"

/** The supported languages, named in the device's language. */
fun loadLanguages(context: Context): List<LanguageList> =
    context.resources.getStringArray(R.array.mol_language_tags).map {
        // Each tag is named in the device's language, e.g. "de" gives "German" on an English
        // device.
        LanguageList(it, Locale.forLanguageTag(it).getDisplayName(Locale.getDefault()))
    }

/**
 * Fills both used lists from their comma-joined preference strings; an absent key gives an empty
 * list, since empty pieces are dropped.
 */
fun loadUsedLanguages(vm: LanguageViewModel) {
    val prefs = getLanguagePrefs(vm)
    for ((key, list) in listOf(SRC_USED_KEY to vm.srcUsedList, DST_USED_KEY to vm.dstUsedList)) {
        val tags = prefs.getString(key, "")!!.split(',').filter { it.isNotEmpty() }
        // Cleared and refilled under the list's lock, so an update never sees it half replaced.
        synchronized(list) {
            list.clear()
            list.addAll(tags)
        }
    }
}

/**
 * Stores the list as one comma-joined string, e.g. [en, zh] as "en,zh"; apply writes in the
 * background.
 */
fun writeUsedLanguages(list: List<String>, vm: LanguageViewModel, key: String) {
    getLanguagePrefs(vm).edit().putString(key, list.joinToString(",")).apply()
}

/** Puts the tag first in both used lists and stores them. */
fun addUsedLanguage(vm: LanguageViewModel, tag: String) = updateUsedLanguages(vm) {
    // Removing first keeps each tag at most once, so a repeated tag just moves to the front.
    it.remove(tag)
    it.add(0, tag)
}

/** Takes the tag out of both used lists and stores them. */
fun removeUsedLanguage(vm: LanguageViewModel, tag: String) = updateUsedLanguages(vm) { it.remove(tag) }

/**
 * Each list is changed and copied under its lock, and the copy is written outside it.
 */
private fun updateUsedLanguages(vm: LanguageViewModel, change: (MutableList<String>) -> Unit) {
    for ((key, list) in listOf(SRC_USED_KEY to vm.srcUsedList, DST_USED_KEY to vm.dstUsedList)) {
        writeUsedLanguages(synchronized(list) { change(list); list.toList() }, vm, key)
    }
}

fun releaseSpeechEngine() {
    AppConfig.AppConfigHolder.instance.release()
}

/** Speaks the shown item's translation; progressCallback drives the play button. */
fun ResultViewModel.replayAudio() {
    // Nothing is spoken while no item is shown.
    val history = currentHistory ?: return
    // Registered before speak so the progress of this utterance reaches the callback.
    AppConfig.AppConfigHolder.instance.registerUtteranceProgress(progressCallback)
    AppConfig.AppConfigHolder.instance.speak(history.text, history.targetLanguage)
}

fun ResultViewModel.refreshState() {
    val speaking = AppConfig.AppConfigHolder.instance.isSpeaking()
    // START while the service speaks, END otherwise.
    stateLiveData.postValue(if (speaking) ResultViewModel.PlaybackState.START else ResultViewModel.PlaybackState.END)
}

/** Stores the conversation's bubbles. */
fun saveCurrentHistory(activity: FaceToFaceActivity) {
    // toList copies the bubbles before each is saved; without an adapter or history nothing is
    // saved.
    activity.faceAdapter?.history?.toList()?.forEach { HistoryStore.database().save(it) }
}
