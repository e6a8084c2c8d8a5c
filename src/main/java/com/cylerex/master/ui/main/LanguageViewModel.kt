/*
 * Holds the state behind a language picker and spoken playback: the chosen source and target
 * locales, their display names, the recently used tags for each side, and the playback state, all
 * exposed as LiveData. Construction reads the cached locale pair and the used lists on the IO
 * dispatcher. A second init block registers a speech-progress callback that turns service events
 * into playback states. The set*Language methods update a locale LiveData at once, then persist
 * the choice, refresh the names and log the pair in a coroutine. buildLanguageItems turns the used
 * lists and the full language list into a header-separated list for display, and onCleared
 * releases the speech engine.
 */
package com.cylerex.master.ui.main

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.hiservice.aidl.UtteranceProgressCallback
import com.hiservice.connect.HiServiceConnection
import com.hiservice.connect.registerUtteranceProgress
import com.cylerex.master.R
import com.cylerex.master.translate.CompleteTextResult
import cache.CacheManager
import event.OneShotHolder
import face.ListItem
import language.LanguageList
import model.HistoryItem
import config.AppConfig
import app.fenretro.DST_USED_KEY
import app.fenretro.SRC_USED_KEY
import app.fenretro.addUsedLanguage
import app.fenretro.loadLanguages
import app.fenretro.loadUsedLanguages
import app.fenretro.releaseSpeechEngine
import app.fenretro.removeUsedLanguage
import app.fenretro.writeUsedLanguages
import zenmevex.AthenaLogBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.Locale

class LanguageViewModel(application: Application) : AndroidViewModel(application) {


    private val appContext = getApplication<Application>()

    /**
     * Null until getLanguagePrefs in the companion first opens the preferences file, then reused.
     */
    private var languagePrefs: SharedPreferences? = null

    /**
     * 是否准备好了
     */
    var isReady: MutableLiveData<Boolean> = MutableLiveData()

    val sourceLocale = MutableLiveData<Locale>()
    val targetLocale = MutableLiveData<Locale>()

    /**
     * Assigned only here. Every tag lookup in this class searches it with lastOrNull, so when two
     * entries share a tag the later one wins. It is declared above the first init block, so it is
     * ready when initLanguages runs.
     */
    private var languageList: List<LanguageList> = loadLanguages(application)
    var hasInitialized = false
    val sourceLanguageName = MutableLiveData<String>()
    val targetLanguageName = MutableLiveData<String>()
    val translatedText = MutableLiveData<String>()
    val playbackState = MutableLiveData<PlaybackState>()

    /**
     * Ordered tags of recently used source languages; dstUsedList is the target-side twin.
     * Iterating either list needs the list's own monitor held.
     */
    val srcUsedList = Collections.synchronizedList(mutableListOf<String>())
    val dstUsedList = Collections.synchronizedList(mutableListOf<String>())


    val translationResult: MutableLiveData<OneShotHolder<Result<CompleteTextResult>>> = MutableLiveData()

    var activeRole: CommunicationActivity.Side = CommunicationActivity.Side.SOURCE
    var selectedSide: CommunicationActivity.Side = CommunicationActivity.Side.SOURCE
    var langSlot: LangSlot = LangSlot.SOURCE

    /** Text typed for one side: the text, and true for the source side. */
    val translateRequest = MutableLiveData<OneShotHolder<Pair<String, Boolean>>>()
    val historyRequest = MutableLiveData<OneShotHolder<HistoryItem>>()
    val itemClick = MutableLiveData<OneShotHolder<ListItem>>()
    val pairUpdates = MutableLiveData<Pair<Locale, Locale>>()
    var sourceTag = ""
    var inputText = ""



    /**
     * Property initializers and init blocks run in declaration order, so appContext, languageList
     * and the LiveData fields above already exist when this launches.
     */
    init {
        initLanguages()
    }

    /**
     * Each constant carries a fixed integer; LangSlot codes start at 1, while LangRole codes start
     * at 0.
     */
    enum class LangSlot(val code: Int) {
        SOURCE(1),
        TARGET(2)
    }


    enum class LangRole(val code: Int) {
        SOURCE(0),
        TARGET(1)
    }

    /**
     * Picks the section letter. When the device default language is zh it takes the first
     * character of the language tag, otherwise the first character of the display name, uppercased
     * with Locale.ROOT. For example, tag "de" with name "Deutsch" gives "D" either way. An empty
     * source string gives "", and that group later sorts ahead of every letter.
     */
    fun toDisplayItem(item: LanguageList): ListItem {
        val firstCharStr = if ("zh".equals(Locale.getDefault().language, ignoreCase = true)) {
            // 对于中文，取语言标签的首字母
            if (item.languageTag.isNotEmpty()) {
                item.languageTag.subSequence(0, 1).toString().uppercase(Locale.ROOT)
            } else {""}
        } else {
            // 对于其他语言，取语言名称的首字母
            if (item.displayName.isNotEmpty()) {
                item.displayName.subSequence(0,1).toString().uppercase(Locale.ROOT)
            } else {""}
        }
        return ListItem(ListItem.Type.LANGUAGE, letter = firstCharStr, payload = item)
    }

    /**
     * Builds the list for one side in two parts: an optional last-used section, then every
     * language grouped by letter, so a used language appears in both parts. Used tags with no
     * match in languageList are dropped, and the used order is kept. Example on a non-zh device,
     * with used ["fr"] and languages en "English" and fr "Français": [HEADER last_used, fr, HEADER
     * "E", en, HEADER "F", fr].
     */
    fun buildLanguageItems(isSrc: Boolean): List<ListItem> {
        val items = ArrayList<ListItem>()

        //"Last Used" 标题头和最近使用的语言项（如果存在）
        val usedLangs = if (isSrc) srcUsedList else dstUsedList
        // The used tags are mapped while holding the list's lock, because it is a
        // synchronizedList.
        val usedLangList = synchronized(usedLangs) {
            usedLangs.mapNotNull { localeTag -> languageList.lastOrNull { it.languageTag == localeTag } }
        }

        if (usedLangList.isNotEmpty()) {
            val lastUsedLangString = appContext.getString(R.string.last_used)
            // items is still empty here, so inserting at index 0 is the same as appending; the
            // header lands first.
            items.add(0, ListItem(ListItem.Type.HEADER, payload = lastUsedLangString))
            usedLangList.forEach { items.add(toDisplayItem(it)) }
        }

        // 按首字母排序的全部语言列表 ---
        // 键(Key)是首字母（A, B, C...），值(Value)是对应该首字母的所有语言列表
        // TreeMap 会自动按键的自然顺序（即字母顺序）对 Map 进行排序
        val languagesGroupedByAlphabet = sortedMapOf<String, MutableList<ListItem>>()

        languageList.forEach { item ->
            val displayItem = toDisplayItem(item)
            // letter is never null for items made by toDisplayItem, so this skip does not
            // drop any language.
            val initialLetter = displayItem.letter ?: return@forEach
            // Within a letter group, items keep languageList order; only the groups are sorted.
            // Keys compare as raw strings, so an initial such as "É" sorts after "Z".
            languagesGroupedByAlphabet.getOrPut(initialLetter) { mutableListOf() }.add(displayItem)
        }

        languagesGroupedByAlphabet.forEach { (letter, languagesInGroup) ->
            // 为每个字母组添加一个标题头（例如 "A"）
            items.add(ListItem(ListItem.Type.HEADER, payload = letter))
            // 将该组的所有语言添加到列表中
            items.addAll(languagesInGroup)
        }

        return items
    }

    private val logModule: String = "mol"
    private val logLevel: Int = 1

    var currentIndex = -1

    val playbackEvent = MutableLiveData<OneShotHolder<PlaybackState>>()


    companion object {
        var sharedCounter: Int = 0

        // Returns the private preferences file cached on the given view model, opening and storing
        // it on first use.
        fun getLanguagePrefs(vm: LanguageViewModel): SharedPreferences {
            return vm.languagePrefs ?: run {
                val sharedPreferences = vm.appContext.getSharedPreferences("sp_language_src_dst", Context.MODE_PRIVATE)
                vm.languagePrefs = sharedPreferences
                sharedPreferences
            }
        }

        /**
         * 保存当前选择的语言
         */
        suspend fun LanguageViewModel.persistUsedLanguages(key: String, updatedList: List<String>) {
            withContext(Dispatchers.IO) {
                writeUsedLanguages(updatedList, this@persistUsedLanguages, key)
            }
        }

    }




    private val logEventId = 256660000009L

    /**
     * play state
     */
    enum class PlaybackState(val code: Int) {
        /**
         * play
         */
        START(0),

        /**
         * pause
         */
        PAUSE(1),

        /**
         * play finish
         */
        END(2)
    }



    /**
     * Service callbacks can arrive off the main thread, so every update uses postValue. START and
     * END both set the retained playbackState and emit a one-shot event. onError emits only the
     * END event and leaves playbackState as it was.
     */
    private val speechCallback = object : UtteranceProgressCallback.Stub() {
        override fun onStart(utteranceId: String?) {
            playbackState.postValue(PlaybackState.START)
            playbackEvent.postValue(OneShotHolder(PlaybackState.START))
        }

        override fun onDone(utteranceId: String?) {
            playbackState.postValue(PlaybackState.END)
            playbackEvent.postValue(OneShotHolder(PlaybackState.END))
        }

        override fun onError(utteranceId: String?) {
            playbackEvent.postValue(OneShotHolder(PlaybackState.END))
        }
    }

    /**
     * This block comes after speechCallback's declaration because initialization follows source
     * order; placed earlier, it would register a field that is not yet initialized.
     */
    init {
        HiServiceConnection.registerUtteranceProgress(speechCallback)
    }

    /**
     * Calls the loader directly on the caller's thread, unlike initLanguages, which dispatches it
     * to IO.
     */
    fun restoreLanguages() {
        loadUsedLanguages(this)
    }

    /**
     * Writes the source list before the target list. Each is a toList snapshot, so later changes
     * to the live lists do not affect what is written.
     */
    suspend fun saveLanguages() {
        persistUsedLanguages(SRC_USED_KEY, srcUsedList.toList())
        persistUsedLanguages(DST_USED_KEY, dstUsedList.toList())
    }

    /**
     * 初始化源语言、目标语言及最近使用的语言
     */
    private fun initLanguages() {
        viewModelScope.launch(Dispatchers.IO) {
            val source = CacheManager.getSourceLocale(appContext)
            // Only a source tag of exactly "en" takes the two-argument cache lookup with a fixed
            // tag. Any other source, including "en-US", takes the one-argument form.
            val target = if (source.toLanguageTag() == "en") {
                CacheManager.getTargetLocale(appContext, "af")
            } else {
                CacheManager.getTargetLocale(appContext)
            }
            sourceLocale.postValue(source)
            targetLocale.postValue(target)
            // The codes are passed in because the values posted just above may not be visible yet.
            // Without arguments, loadLanguageNames would read sourceLocale.value, which can still
            // be null.
            loadLanguageNames(source.language, target.language)
            // 在初始化时异步读取最近使用的语言
            withContext(Dispatchers.IO) {
                loadUsedLanguages(this@LanguageViewModel)
            }
        }

    }

    /**
     * 当用户选择或取消选择一种语言时，负责更新“最近使用”列表
     *
     * @param languageTag 要更新的语言标签, "en".
     * @param isSelected 语言是 "已选择" 还是 "取消选择"
     */
    fun updateUsedLanguage(languageTag: String, isSelected: Boolean) {
        // A tag missing from languageList is ignored. Otherwise the add or remove runs in its own
        // IO coroutine, so the finishing order of quick successive calls is not fixed.
        viewModelScope.launch(Dispatchers.IO) {
            // 从完整的语言列表中查找到对应的 LanguageList 对象，并确保其非空(let)
            languageList.lastOrNull { it.languageTag == languageTag }?.let { languageItem ->
                if (isSelected) {
                    viewModelScope.launch(Dispatchers.IO) {
                        addUsedLanguage(this@LanguageViewModel, languageItem.languageTag)
                    }
                } else {
                    viewModelScope.launch(Dispatchers.IO) {
                        removeUsedLanguage(this@LanguageViewModel, languageItem.languageTag)
                    }
                }
            }
        }
    }


    /**
     * 用于加载语言名称到UI界面
     * @param sourceTag 要为其加载名称的源语言标签。
     * @param targetTag 要为其加载名称的目标语言标签。
     */
    fun loadLanguageNames(sourceTag: String? = null, targetTag: String? = null) {
        // Missing arguments fall back to the language part of the current LiveData values.
        // Matching uses the bare language code, so a locale from "pt-BR" looks up "pt". An
        // unmatched or null code yields an empty name.
        val srcTag = sourceTag ?: sourceLocale.value?.language
        val dstTag = targetTag ?: targetLocale.value?.language
        viewModelScope.launch(Dispatchers.IO) {
            val sourceName = languageList.lastOrNull { it.languageTag == srcTag }?.displayName ?: ""
            val targetName = languageList.lastOrNull { it.languageTag == dstTag }?.displayName ?: ""
            sourceLanguageName.postValue(sourceName)
            targetLanguageName.postValue(targetName)
        }
    }

    /**
     * 设置“原语言”区域选择的语言
     */
    fun setSourceLanguage(sourceTag: String, targetTag: String?  = null) {
        // setValue must run on the main thread. Setting it before the coroutine lets
        // loadLanguageNames below read the new source.
        sourceLocale.value = Locale.forLanguageTag(sourceTag)
        viewModelScope.launch(Dispatchers.IO) {
            CacheManager.setSourceLocale(appContext, sourceTag)
            // When targetTag is given, both display names are left unchanged by this call.
            if (targetTag == null) {
                loadLanguageNames()
            }
            // The logged pair is the new source together with the target currently held by the
            // cache.
            val locale = CacheManager.getTargetLocale(appContext)
            logEvent(sourceTag, locale.language)
        }
    }

    /**
     * 设置“译语言”区域选择的语言
     */
    fun setTargetLanguage(targetTag: String , sourceTag:String?  = null) {
        // The same main-thread rule as in setSourceLanguage applies. The target is stored in the
        // default preferences under its own key, not through CacheManager.
        targetLocale.value = Locale.forLanguageTag(targetTag)
        viewModelScope.launch(Dispatchers.IO) {
            PreferenceManager.getDefaultSharedPreferences(appContext.applicationContext)
                .edit { putString("targetLocaleKey", targetTag) }
            if (sourceTag == null) {
                loadLanguageNames()
            }
            val locale = CacheManager.getSourceLocale(appContext)
            logEvent(locale.language, targetTag)
        }

    }


    /**
     * 暂停播放tts
     */
    fun pauseSpeech() {
        // PAUSE is posted to both the state and the event only after pause() returns.
        viewModelScope.launch(Dispatchers.IO) {
            val speechController = AppConfig.AppConfigHolder.instance
            speechController.pause()
            playbackState.postValue(PlaybackState.PAUSE)
            playbackEvent.postValue(OneShotHolder(PlaybackState.PAUSE))
        }
    }



    /**
     * 记录用户选择的语言到Athena
     */
    fun logEvent(lang1: String?, lang2: String?) {
        // When this event id is disabled, no bundle is built and nothing is sent.
        if (!AthenaLogBridge.instance.isEnabled(logEventId)) {
            return
        }
        val bundle = Bundle()
        bundle.putString("act", "face")
        bundle.putString("lan1", lang1)
        bundle.putString("lan2", lang2)
        try {
            // The log method is looked up by reflection with the signature (long, String, int,
            // Bundle) and invoked with a null receiver, as a static call. A missing class leaves
            // logMethod null, and any Exception from lookup or invocation is swallowed.
            val logMethod = AthenaLogBridge.loadAthenaClass()
                ?.getDeclaredMethod(
                    "log",
                    java.lang.Long.TYPE, // event : long
                    String::class.java, // module : java.lang.String
                    Int::class.javaPrimitiveType,     // level : int
                    Bundle::class.java
                )

            logMethod?.invoke(null, logEventId, logModule, logLevel, bundle)
        } catch (_: Exception) {
        }
    }

    /**
     * 销毁viewModel时释放资源
     */
    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled before onCleared runs, so the release runs in a scope of its
        // own.
        CoroutineScope(Dispatchers.IO).launch {
            // The release is dispatched to IO without waiting, so onCleared returns at once.
            releaseSpeechEngine()
        }

    }
}
