/*
 * Maps a stored string to a background opacity level and its alpha fraction.
 */
package ai.tain.reelso.widget.common

/**
 * Enum for background opacity options
 */
enum class BackgroundOpacity(val value: String, val opacity: Float) {
    LIGHT("light", 0.2f),
    MEDIUM("medium", 0.4f),
    DARK("dark", 0.6f);

    companion object {
        fun fromValue(value: String?): BackgroundOpacity {
            // Null or unknown values give MEDIUM, so the alpha is 0.4.
            return entries.find { it.value == value } ?: MEDIUM
        }
    }
}
