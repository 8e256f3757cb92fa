/*
 * Parses a JSON string into calendar widget data with character details, thread and chatbot ids,
 * and an event list. Missing text fields become empty strings, and null, empty or malformed input
 * yields null instead of throwing.
 */
package ai.tain.reelso.widget.calendar.models

import org.json.JSONObject

data class CalendarWidgetData(
    val characterName: String,
    val characterImageUrl: String?,
    val homeBackgroundImageUrl: String?,
    val events: List<CalendarEvent>,
    val threadId: String,
    val chatbotId: String,
) {
    companion object {
        fun fromJson(jsonString: String?): CalendarWidgetData? {
            if (jsonString.isNullOrEmpty()) return null

            return try {
                val json = JSONObject(jsonString)

                // A missing or non-array "events" value leaves the list empty rather than failing.
                val eventsArray = json.optJSONArray("events")
                val events =
                    mutableListOf<CalendarEvent>().apply {
                        if (eventsArray != null) {
                            for (i in 0 until eventsArray.length()) {
                                // Throws if an element is not an object; the outer catch then
                                // returns null for the whole payload.
                                val eventJson = eventsArray.getJSONObject(i)
                                // A missing "type" reads as an empty string, which fromString maps
                                // to ANNIVERSARY.
                                add(
                                    CalendarEvent(
                                        id = eventJson.optString("id", ""),
                                        title = eventJson.optString("title", ""),
                                        date = eventJson.optString("date", ""),
                                        type = CalendarEventType.fromString(eventJson.optString("type")),
                                    ),
                                )
                            }
                        }
                    }

                // Empty image URLs are turned into null by takeIf, so callers only check for null.
                CalendarWidgetData(
                    characterName = json.optString("characterName", ""),
                    characterImageUrl = json.optString("characterImageUrl", "").takeIf { it.isNotEmpty() },
                    homeBackgroundImageUrl = json.optString("homeBackgroundImageUrl", "").takeIf { it.isNotEmpty() },
                    events = events,
                    threadId = json.optString("threadId", ""),
                    chatbotId = json.optString("chatbotId", ""),
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
