/*
 * Turns the widget's JSON payload into an ordered list of RecentChatCharacter entries. fromJson
 * returns null for null or empty input, for a payload without a "characters" array, or when any
 * step throws. A single malformed element therefore discards the whole list rather than being
 * skipped. An empty array gives data with an empty list, not null.
 */
package ai.tain.reelso.widget.recentchats.models

import org.json.JSONObject

/**
 * Data model for the complete Recent Chats widget
 */
data class RecentChatsWidgetData(
    val characters: List<RecentChatCharacter>
) {
    companion object {
        /**
         * Parse from JSON string
         */
        fun fromJson(jsonString: String?): RecentChatsWidgetData? {
            if (jsonString.isNullOrEmpty()) return null

            return try {
                val json = JSONObject(jsonString)
                // A missing "characters" key, or one holding a non-array value, returns null.
                val charactersArray = json.optJSONArray("characters") ?: return null

                val characters = mutableListOf<RecentChatCharacter>()
                for (i in 0 until charactersArray.length()) {
                    // A non-object element makes getJSONObject throw, which the catch below turns
                    // into null.
                    val charObj = charactersArray.getJSONObject(i)
                    // Missing string fields become empty strings. chatRoomName and imageUrl turn
                    // missing, empty or JSON null values into null.
                    characters.add(RecentChatCharacter(
                        threadId = charObj.optString("threadId", ""),
                        chatbotId = charObj.optString("chatbotId", ""),
                        name = charObj.optString("name", ""),
                        chatRoomName = charObj.optString("chatRoomName").takeIf { it.isNotEmpty() && !charObj.isNull("chatRoomName") },
                        imageUrl = charObj.optString("imageUrl").takeIf { it.isNotEmpty() && !charObj.isNull("imageUrl") },
                        relationLabel = charObj.optString("relationLabel", "")
                    ))
                }

                RecentChatsWidgetData(characters = characters)
            } catch (e: Exception) {
                null
            }
        }
    }
}
