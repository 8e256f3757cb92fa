/*
 * Shows the background source selector from the shared state's current value and sends each change
 * back into that same state.
 */
package ai.tain.reelso.widget.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BackgroundSourceContent(
    private val selectedBackgroundImageSource: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        CalendarBackgroundImageSourceSelector(
            selectedSource = selectedBackgroundImageSource.value,
            onSourceChanged = remember { BackgroundSourceChangeHandler(selectedBackgroundImageSource) }
        )
    }
}
