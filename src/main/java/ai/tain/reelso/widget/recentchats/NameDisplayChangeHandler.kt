/*
 * Writes each chosen name-display value into the shared state, so composables reading that state
 * recompose.
 */
package ai.tain.reelso.widget.recentchats

import androidx.compose.runtime.MutableState

internal class NameDisplayChangeHandler(
    private val selectedNameDisplay: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(nameDisplay: String) {
        selectedNameDisplay.value = nameDisplay
    }
}
