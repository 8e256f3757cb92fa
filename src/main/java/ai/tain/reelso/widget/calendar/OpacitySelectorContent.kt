/*
 * Shows the opacity selector from the shared state's current value and sends each selection back
 * through OpacityChangeHandler, which is remembered without a key.
 */
package ai.tain.reelso.widget.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class OpacitySelectorContent(
    private val selectedOpacity: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        CalendarOpacitySelector(
            selectedOpacity = selectedOpacity.value,
            onOpacityChanged = remember { OpacityChangeHandler(selectedOpacity) }
        )
    }
}
