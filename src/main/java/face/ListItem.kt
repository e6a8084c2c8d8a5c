/*
 * One list row of either type; the holders read payload as a title String or a LanguageList.
 */
package face

import language.LanguageList

//数据模型，将不同类型数据放在一个类里面
class ListItem(
    val type: Int,
    var checked: Boolean = false,
    var letter: String? = null,
    var payload: Any?
) {
    /** The view types of LanguageAdapter. */
    object Type {
        const val HEADER = 1
        const val LANGUAGE = 2
    }

    /**
     * Hashes by language tag or title string; any other payload uses the default hash.
     */
    override fun hashCode(): Int {
        val data = payload
        return when (data) {
            is LanguageList -> data.languageTag.hashCode()
            is String -> data.hashCode()
            else -> super.hashCode()
        }
    }
}
