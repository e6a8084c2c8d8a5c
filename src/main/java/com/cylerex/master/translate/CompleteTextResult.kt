package com.cylerex.master.translate

/**
 * The translation service's answer: state 0 is a translation, state 1 a failure.
 */
data class CompleteTextResult(
    val state: Int,
    val translationText: String?,
    val targetLanguage: String?,
    val sourceLanguage: String?
)
