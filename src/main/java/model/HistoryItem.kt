package model

/**
 * One conversation bubble: the original text, its translation (text) and both languages.
 * An id of 0 means the item is not stored yet.
 */
data class HistoryItem(
    var id: Int = 0,
    val text: String,
    val sourceText: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    var starred: Boolean = false,
    var timestamp: Long = System.currentTimeMillis(),
    val hasAudio: Boolean = true
)
