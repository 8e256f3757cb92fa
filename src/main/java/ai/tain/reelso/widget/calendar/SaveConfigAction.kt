/*
 * Builds a CalendarWidgetConfig from the three selection states at the moment it runs and passes
 * that config to onConfigComplete.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig

import androidx.compose.runtime.MutableState

internal class SaveConfigAction(
    private val onConfigComplete: (CalendarWidgetConfig) -> Unit,
    private val selectedOpacity: MutableState<String>,
    private val showCharacterName: MutableState<Boolean>,
    private val selectedBackgroundImageSource: MutableState<String>
) : () -> Unit {
    /**
     * The values are read on each call, not when the object is built, so one instance saves the
     * latest selections: turning the name toggle off before tapping gives showCharacterName false.
     */
    override fun invoke() {
        onConfigComplete(
            CalendarWidgetConfig(
                backgroundOpacity = selectedOpacity.value,
                showCharacterName = showCharacterName.value,
                backgroundImageSource = selectedBackgroundImageSource.value
            )
        )
    }
}
