/*
 * Writes each chosen opacity string into the shared state, so any reader of it recomposes.
 */
package ai.tain.reelso.widget.calendar

import androidx.compose.runtime.MutableState

internal class OpacityChangeHandler(
    private val selectedOpacity: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedOpacity.value = it
    }
}
