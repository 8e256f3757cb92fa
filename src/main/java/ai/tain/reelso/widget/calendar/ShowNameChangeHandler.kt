/*
 * Writes each toggle result into the shared boolean state, so the toggle and any other reader
 * recompose.
 */
package ai.tain.reelso.widget.calendar

import androidx.compose.runtime.MutableState

internal class ShowNameChangeHandler(
    private val showCharacterName: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        showCharacterName.value = isChecked
    }
}
