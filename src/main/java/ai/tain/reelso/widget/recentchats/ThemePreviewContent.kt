/*
 * Converts the selected theme string to a RecentChatsTheme and renders ThemePreview with it,
 * recomposing whenever the shared theme state changes.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.common.RecentChatsTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Theme preview content
 */
internal class ThemePreviewContent(
    private val selectedTheme: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val theme = RecentChatsTheme.fromValue(selectedTheme.value)
        ThemePreview(theme)
    }
}
