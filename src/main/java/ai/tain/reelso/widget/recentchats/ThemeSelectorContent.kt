/*
 * Passes the current theme and a change handler to ThemeSelector; the handler writes picks back
 * into the same state this composable reads.
 */
package ai.tain.reelso.widget.recentchats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Theme selector content
 */
internal class ThemeSelectorContent(
    private val selectedTheme: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val theme = selectedTheme.value
        // With no keys, the first handler is kept across recompositions.
        val onThemeChange = remember {
            ThemeChangeHandler(selectedTheme)
        }
        ThemeSelector(theme, onThemeChange)
    }
}
