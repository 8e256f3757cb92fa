/*
 * Defines the recent chats widget's color themes, each pairing a stored string key and a label
 * resource with background, text and badge colors; fromValue turns a saved key back into a theme.
 */
package ai.tain.reelso.widget.common

import ai.tain.reelso.R
import androidx.compose.ui.graphics.Color

/**
 * Enum for recent chats widget theme color options
 */
enum class RecentChatsTheme(
    val value: String,
    val displayNameResId: Int,
    val backgroundColor: Color,
    val textColor: Color,
    val badgeColor: Color
) {
    PRIMARY(
        value = "primary",
        displayNameResId = R.string.theme_pink,
        backgroundColor = Color(0xFFFFF4F8),
        textColor = Color(0xFF2F3038),
        badgeColor = Color(0xFFFFBBD8) // Pink for primary theme
    ),
    /**
     * BLACK and BROWN share the same text and badge colors; only their backgrounds differ.
     */
    BLACK(
        value = "black",
        displayNameResId = R.string.theme_black,
        backgroundColor = Color(0xFF4B4C53),
        textColor = Color(0xFFFEFFFF),
        badgeColor = Color(0xFF131316)
    ),
    BROWN(
        value = "brown",
        displayNameResId = R.string.theme_brown,
        backgroundColor = Color(0xFF4B4040),
        textColor = Color(0xFFFEFFFF),
        badgeColor = Color(0xFF131316)
    ),
    GREEN(
        value = "green",
        displayNameResId = R.string.theme_green,
        backgroundColor = Color(0xFFF5FAF5),
        textColor = Color(0xFF2F3038),
        badgeColor = Color(0xFF9DE3AA) // Green for green theme
    );

    companion object {
        fun fromValue(value: String?): RecentChatsTheme {
            // A null or unrecognised key, including one that differs only in case, yields PRIMARY.
            return entries.find { it.value == value } ?: PRIMARY
        }
    }
}
