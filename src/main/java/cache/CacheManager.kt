package cache

import android.content.Context
import android.preference.PreferenceManager
import com.cylerex.master.MoLContentProvider
import utils.LanguageNames
import java.util.Locale

/**
 * Where the face-to-face languages are kept: the source in its own preferences, the target under
 * "targetLocaleKey" in the default preferences (LanguageViewModel.setTargetLanguage writes it).
 */
object CacheManager {
    /**
     * Kept in "face_cache", apart from the target key in the default preferences.
     */
    private const val SOURCE_KEY = "sourceLocaleKey"

    private fun sourcePrefs(ctx: Context) = ctx.getSharedPreferences("face_cache", Context.MODE_PRIVATE)

    /** The stored source language, else the device's language. */
    fun getSourceLocale(ctx: Context): Locale =
        Locale.forLanguageTag(sourcePrefs(ctx).getString(SOURCE_KEY, null) ?: Locale.getDefault().language)

    /**
     * apply writes in the background; a read right after still sees the new tag.
     */
    fun setSourceLocale(ctx: Context, tag: String) {
        sourcePrefs(ctx).edit().putString(SOURCE_KEY, tag).apply()
    }

    /**
     * The default applies only when nothing is stored; "en" gives English.
     */
    fun getTargetLocale(ctx: Context, default: String = "en"): Locale =
        Locale.forLanguageTag(PreferenceManager.getDefaultSharedPreferences(ctx).getString("targetLocaleKey", default)!!)
}

/** Loads the per-language texts the screen reads, so the first screen does not wait for them. */
fun runCache(context: Context) {
    // The assets file is parsed once; later loads reuse it.
    LanguageNames.load(context)
}

/** Deletes the files left in the app's cache directory. */
fun runCacheClean() {
    // listFiles gives null when the directory cannot be read, and then nothing is deleted; each
    // entry goes with its contents.
    MoLContentProvider.mApplicationContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}
