/*
 * Renders the done button as a RowScope extension; its click builds a config from the shared theme
 * and name-display states and passes it to onConfigComplete.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.recentchats.config.RecentChatsWidgetConfig
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Top bar actions
 */
internal class TopBarActions(
    private val onConfigComplete: (RecentChatsWidgetConfig) -> Unit,
    private val selectedTheme: MutableState<String>,
    private val selectedNameDisplay: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Keyed on onConfigComplete; the states are fixed constructor fields, so only a new
        // callback rebuilds the action.
        val confirmConfig = remember(onConfigComplete) {
            ConfirmConfigAction(onConfigComplete, selectedTheme, selectedNameDisplay)
        }
        TextButton(
            onClick = confirmConfig,
            content = doneButtonText,
        )
    }
}
