/*
 * Holds one character's thread and chatbot ids, name, optional image URLs and anniversaries.
 */
package ai.tain.reelso.widget.dday

data class CharacterData(
    val threadId: String,
    val chatbotId: String,
    val name: String,
    val imageUrl: String?,
    val homeBackgroundImageUrl: String?,
    val anniversaries: List<AnniversaryData>
)
