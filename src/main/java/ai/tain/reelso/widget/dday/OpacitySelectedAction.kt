/*
 * Callback object that stores a selected opacity string in the shared selectedOpacity state.
 */
package ai.tain.reelso.widget.dday

import androidx.compose.runtime.MutableState

private class OpacitySelectedAction(
    val selectedOpacity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedOpacity.value = it
    }
}
