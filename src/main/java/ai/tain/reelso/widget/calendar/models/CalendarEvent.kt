/*
 * Immutable value for one calendar entry: id, title, date text and type.
 */
package ai.tain.reelso.widget.calendar.models

data class CalendarEvent(
    val id: String,
    val title: String,
    val date: String,
    val type: CalendarEventType,
)
