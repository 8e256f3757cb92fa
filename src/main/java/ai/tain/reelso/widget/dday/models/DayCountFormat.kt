/*
 * Turns a stored key into a day-count style and renders a signed day count, using PLUS_DAYS when
 * the key is null or unmatched.
 */
package ai.tain.reelso.widget.dday.models

/**
 * Day count format options for D-Day widget
 */
enum class DayCountFormat(val value: String) {
    PLUS_DAYS("plus_days"), // "D+251"
    DAYS_ONLY("days_only"), // "251 days"
    FULL_TEXT("full_text"); // "Day 251"

    companion object {
        fun fromValue(value: String?): DayCountFormat {
            return entries.find { it.value == value } ?: PLUS_DAYS
        }
    }

    fun format(days: Long): String {
        return when (this) {
            // Negative counts already carry their minus sign, so -3 gives "D-3" rather than
            // "D+-3".
            PLUS_DAYS -> if (days >= 0) "D+$days" else "D$days"
            DAYS_ONLY -> "$days days"
            FULL_TEXT -> "Day $days"
        }
    }
}
