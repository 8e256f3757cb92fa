/*
 * Maps a stored string to a background image source for widgets.
 */
package ai.tain.reelso.widget.common

/**
 * Enum for background image source selection
 */
enum class BackgroundImageSource(val value: String) {
    CHARACTER_PROFILE("character_profile"),
    COUPLE_HOME_BACKGROUND("couple_home");

    companion object {
        fun fromValue(value: String?): BackgroundImageSource {
            // Null, unknown or differently cased strings all fall back to CHARACTER_PROFILE.
            return entries.find { it.value == value } ?: CHARACTER_PROFILE
        }
    }
}
