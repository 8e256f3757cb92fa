/*
 * Renders the date-format section of a list as a localized title followed by a selector over three
 * fixed format keys, and writes the chosen key back into the shared selectedDateFormat state.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class DateFormatSectionItem(
    val selectedDateFormat: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle(stringResource(R.string.dday_config_date_format))

        val dateFormatOptions = listOf(
            "standard" to "Oct 16, 2024",
            "dot" to "2024.10.16",
            "slash" to "2024/10/16"
        )

        // Reading the state value inside the composable makes this section recompose whenever the
        // selection changes.
        val selected = selectedDateFormat.value
        FormatSelector(
            options = dateFormatOptions,
            selected = selected,
            onSelected = { selectedDateFormat.value = it }
        )
    }
}
