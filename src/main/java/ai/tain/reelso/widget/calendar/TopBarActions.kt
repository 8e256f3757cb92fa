/*
 * Supplies the top bar's Done button, which saves the current selections by passing a
 * SaveConfigAction-built config to onConfigComplete.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TopBarActions(
    private val onConfigComplete: (CalendarWidgetConfig) -> Unit,
    private val selectedOpacity: MutableState<String>,
    private val showCharacterName: MutableState<Boolean>,
    private val selectedBackgroundImageSource: MutableState<String>
) {
    @Composable
    operator fun RowScope.invoke() {
        TextButton(
            onClick = remember(onConfigComplete) {
                SaveConfigAction(
                    onConfigComplete = onConfigComplete,
                    selectedOpacity = selectedOpacity,
                    showCharacterName = showCharacterName,
                    selectedBackgroundImageSource = selectedBackgroundImageSource
                )
            },
            content = { Text("Done") }
        )
    }
}
