/*
 * Draws a text button labelled Cancel that calls the given onCancel lambda directly on click and
 * keeps no state of its own.
 */
package ai.tain.reelso.widget.calendar

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class CancelButtonContent(
    private val onCancel: () -> Unit
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onCancel,
            content = { Text("Cancel") }
        )
    }
}
