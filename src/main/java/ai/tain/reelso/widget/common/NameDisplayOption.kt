package ai.tain.reelso.widget.common

/**
 * Enum for name display option in recent chats widget
 */
enum class NameDisplayOption(val value: String) {
    CHARACTER_NAME("character_name"),
    CHAT_ROOM_NAME("chat_room_name");

    companion object {
        /**
         * Null or unrecognized values fall back to CHARACTER_NAME rather than failing.
         */
        fun fromValue(value: String?): NameDisplayOption {
            return entries.find { it.value == value } ?: CHARACTER_NAME
        }
    }
}
