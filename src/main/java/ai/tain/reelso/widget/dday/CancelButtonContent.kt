/*
 * Renders a text button labelled with the localized cancel string that calls the caller-supplied
 * onCancel callback when tapped.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

private class CancelButtonContent(
    val onCancel: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Tapping only calls onCancel.
        TextButton(onClick = onCancel) {
            Text(stringResource(R.string.dday_widget_config_cancel))
        }
    }
}
