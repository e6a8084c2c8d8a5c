package face

import com.cylerex.master.repository.room.model.LanguageModel.LanguageList

//数据模型，将不同类型数据放在一个类里面
class ListItem(
    val type: Int,
    var checked: Boolean,
    var letter: String?,
    var payload: Any?
) {
    /**
     * Hash follows the payload: language items hash by code, title strings by text, anything else
     * by identity; equals is not overridden.
     */
    override fun hashCode(): Int {
        val data = payload
        return when (data) {
            is LanguageList -> data.code.hashCode()
            is String -> data.hashCode()
            else -> super.hashCode()
        }
    }
}
