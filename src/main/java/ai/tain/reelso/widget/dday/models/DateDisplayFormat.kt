/*
 * Maps a stored string key to one of three date patterns and renders a LocalDate with it, falling
 * back to the dot style when the key is null or unknown.
 */
package ai.tain.reelso.widget.dday.models

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date display format options for D-Day widget
 */
enum class DateDisplayFormat(val value: String) {
    STANDARD("standard"),   // "Jan 16, 2026"
    DOT("dot"),             // "2026.01.16"
    SLASH("slash");         // "2026/01/16"

    companion object {
        fun fromValue(value: String?): DateDisplayFormat {
            return entries.find { it.value == value } ?: DOT
        }
    }

    fun format(date: LocalDate): String {
        val formatter = when (this) {
            // English is pinned so the month abbreviation stays the same whatever the device
            // locale; the numeric patterns need no locale.
            STANDARD -> DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
            DOT -> DateTimeFormatter.ofPattern("yyyy.MM.dd")
            SLASH -> DateTimeFormatter.ofPattern("yyyy/MM/dd")
        }
        return formatter.format(date)
    }
}
