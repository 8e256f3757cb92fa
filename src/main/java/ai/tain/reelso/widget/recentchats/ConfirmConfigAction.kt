/*
 * Turns the current theme and name-display selections into a RecentChatsWidgetConfig and passes it
 * to the completion callback when invoked as a click handler.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.recentchats.config.RecentChatsWidgetConfig
import androidx.compose.runtime.MutableState

internal class ConfirmConfigAction(
    private val onConfigComplete: (RecentChatsWidgetConfig) -> Unit,
    private val selectedTheme: MutableState<String>,
    private val selectedNameDisplay: MutableState<String>,
) : (() -> Unit) {
    /**
     * Both states are read at click time, so the config always holds the latest selections.
     */
    override fun invoke() = onConfigComplete(
        RecentChatsWidgetConfig(
            theme = selectedTheme.value,
            nameDisplay = selectedNameDisplay.value,
        )
    )
}
