package language

/**
 * One supported language: its tag ("en") and its name in the device's language.
 */
data class LanguageList(val languageTag: String, val displayName: String)
