/*
 * Renders the day-count format section of a list as a spacer, a localized title and a selector
 * over three fixed keys, and stores the chosen key in the shared selectedDayFormat state.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.R
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private class DayFormatSectionItem(
    val selectedDayFormat: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Adds 8 dp of height before the section title.
        Spacer(modifier = Modifier.height(8.dp))
        SectionTitle(stringResource(R.string.dday_config_day_format))

        // Each key is paired with a sample output for a count of 123; for example, plus_days shows
        // D+123.
        val dayFormatOptions = listOf(
            "plus_days" to "D+123",
            "days_only" to "123 days",
            "full_text" to "Day 123"
        )

        val selected = selectedDayFormat.value
        FormatSelector(
            options = dayFormatOptions,
            selected = selected,
            onSelected = { selectedDayFormat.value = it }
        )
    }
}
