package utils

import android.content.Context
import com.cylerex.master.MoLContentProvider
import org.json.JSONObject

/**
 * The per-language texts of the face-to-face screen, keyed by language tag, from the shipped
 * assets file language_texts.json (one object per kind of text).
 */
object LanguageNames {
    /**
     * Volatile together with the synchronized load, so the file is parsed once.
     */
    @Volatile
    private var loaded: JSONObject? = null

    /**
     * Each lazy reads its kind once; busyMessages and hints read theirs on every call.
     */
    val labels = lazy { texts("labels") }
    val silenceTexts = lazy { texts("silence") }
    val statusTexts = lazy { texts("status") }
    val errorTexts = lazy { texts("error") }
    val timeoutTexts = lazy { texts("timeout") }
    val fallbackTexts = lazy { texts("fallback") }
    val tagNames = lazy { texts("names") }

    fun busyMessages(): Map<String, String> = texts("busy")

    fun hints(): Map<String, String> = texts("hints")

    @Synchronized
    fun load(context: Context): JSONObject = loaded ?: JSONObject(
        context.assets.open("language_texts.json").bufferedReader().use { it.readText() }
    ).also { loaded = it }

    private fun texts(kind: String): Map<String, String> {
        val byTag = load(MoLContentProvider.mApplicationContext).getJSONObject(kind)
        // Maps each tag to its text, e.g. "af" to "Vertaal" in labels; a missing kind throws.
        return byTag.keys().asSequence().associateWith { byTag.getString(it) }
    }
}
