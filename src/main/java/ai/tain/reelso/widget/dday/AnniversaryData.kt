/*
 * Holds one anniversary entry: its id, type, label and date text.
 */
package ai.tain.reelso.widget.dday

data class AnniversaryData(
    val id: String,
    val type: String,
    val label: String,
    val date: String
)
