/*
 * Renders a text button that runs the supplied cancel callback when clicked, with cancelButtonText
 * as its content.
 */
package ai.tain.reelso.widget.recentchats

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Cancel button content
 */
internal class CancelButtonContent(
    private val onCancel: () -> Unit,
) {
    @Composable
    operator fun invoke() = TextButton(
        onClick = onCancel,
        content = cancelButtonText,
    )
}
