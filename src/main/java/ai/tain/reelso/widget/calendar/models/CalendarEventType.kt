/*
 * Maps event type names to enum entries, each carrying a Compose color.
 */
package ai.tain.reelso.widget.calendar.models

import androidx.compose.ui.graphics.Color

enum class CalendarEventType(
    val typeName: String,
    val color: Color,
) {
    ANNIVERSARY("anniversary", Color(0xFFFF0066)), // Pink
    DREAM_LIST("dreamList", Color(0xFFFFE4ED)),
    ;

    companion object {
        /**
         * Null or unmatched names, such as "birthday", fall back to ANNIVERSARY.
         */
        fun fromString(value: String?): CalendarEventType = entries.find { it.typeName == value } ?: ANNIVERSARY
    }
}
