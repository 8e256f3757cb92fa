/*
 * Writes each chosen theme value into the shared theme state, so composables reading it recompose.
 */
package ai.tain.reelso.widget.recentchats

import androidx.compose.runtime.MutableState

internal class ThemeChangeHandler(
    private val selectedTheme: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(theme: String) {
        selectedTheme.value = theme
    }
}
