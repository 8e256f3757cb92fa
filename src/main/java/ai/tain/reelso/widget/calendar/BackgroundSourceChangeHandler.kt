/*
 * Writes each chosen background source string into the shared state, which recomposes anything
 * reading it.
 */
package ai.tain.reelso.widget.calendar

import androidx.compose.runtime.MutableState

internal class BackgroundSourceChangeHandler(
    private val selectedBackgroundImageSource: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedBackgroundImageSource.value = it
    }
}
