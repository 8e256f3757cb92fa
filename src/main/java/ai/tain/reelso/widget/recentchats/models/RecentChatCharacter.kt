package ai.tain.reelso.widget.recentchats.models

/**
 * Data model for a single recent chat character
 */
data class RecentChatCharacter(
    val threadId: String,
    val chatbotId: String,
    val name: String,
    val chatRoomName: String?,
    val imageUrl: String?,
    val relationLabel: String
)
