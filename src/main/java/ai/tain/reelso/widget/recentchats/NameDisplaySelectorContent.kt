/*
 * Passes the current name-display value and a change handler to NameDisplaySelector; the handler
 * writes picks back into the same state this composable reads.
 */
package ai.tain.reelso.widget.recentchats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Name display selector content
 */
internal class NameDisplaySelectorContent(
    private val selectedNameDisplay: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val nameDisplay = selectedNameDisplay.value
        // With no keys, the handler created on first composition is reused on every recomposition.
        val onNameDisplayChange = remember {
            NameDisplayChangeHandler(selectedNameDisplay)
        }
        NameDisplaySelector(nameDisplay, onNameDisplayChange)
    }
}
