/*
 * Shows the show-name toggle with a localized title and description, reads its checked value from
 * the shared state and writes changes back through ShowNameChangeHandler, which an unkeyed
 * remember keeps bound to the first state object.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.R

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class ShowNameContent(
    private val showCharacterName: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        CalendarToggleOption(
            title = stringResource(R.string.calendar_config_show_name),
            description = stringResource(R.string.calendar_config_show_name_desc),
            isChecked = showCharacterName.value,
            onCheckedChange = remember { ShowNameChangeHandler(showCharacterName) }
        )
    }
}
