/*
 * A Compose settings screen for one calendar widget. It reads the widget's saved config once and
 * seeds three states from it: background opacity, whether the character name shows, and the
 * background image source. The same state objects go to the body parts that edit them and,
 * together with onSave, to the top bar's actions, so the actions see every change made in the
 * body. The selectors map fixed string keys to localized labels through FormatSelector and report
 * the chosen key. The toggle row pairs a title and description with a switch.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.R
import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig
import ai.tain.reelso.widget.calendar.config.getCalendarWidgetConfig
import ai.tain.reelso.widget.dday.FormatSelector
import ai.tain.reelso.widget.dday.SectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Calendar widget settings, built from the parts that share the three states: each preset from
 * this widget's saved config.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarWidgetConfigScreen(
    appWidgetId: Int,
    onSave: (CalendarWidgetConfig) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no key, so the config is read on the first composition only, and later
    // recompositions keep it even if appWidgetId changes. Each state below starts at the saved
    // value.
    val existingConfig = remember { getCalendarWidgetConfig(context, appWidgetId) }
    val selectedOpacity = remember { mutableStateOf(existingConfig.backgroundOpacity) }
    val showCharacterName = remember { mutableStateOf(existingConfig.showCharacterName) }
    val selectedBackgroundImageSource = remember { mutableStateOf(existingConfig.backgroundImageSource) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.calendar_widget_config_title)) },
                navigationIcon = { remember(onCancel) { CancelButtonContent(onCancel) }() },
                actions = {
                    with(TopBarActions(onSave, selectedOpacity, showCharacterName, selectedBackgroundImageSource)) {
                        // invoke runs with the TopBarActions object as receiver. That object is
                        // built anew each time the actions slot composes, always from the same
                        // callback and states.
                        invoke()
                    }
                },
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionTitle(stringResource(R.string.dday_background_opacity))
            // Each part is built once by remember and invoked on every composition. It holds the
            // state object rather than its value, so it always reads the current selection.
            remember { OpacitySelectorContent(selectedOpacity) }()
            remember { ShowNameContent(showCharacterName) }()
            SectionTitle(stringResource(R.string.dday_background_image_source))
            remember { BackgroundSourceContent(selectedBackgroundImageSource) }()
        }
    }
}

/** The three [ai.tain.reelso.widget.common.BackgroundOpacity] values. */
@Composable
fun CalendarOpacitySelector(selectedOpacity: String, onOpacityChanged: (String) -> Unit) {
    // Stores the key ("light", "medium" or "dark") and not the label, so the saved value is the
    // same in every language.
    FormatSelector(
        options = listOf(
            "light" to stringResource(R.string.dday_opacity_light),
            "medium" to stringResource(R.string.dday_opacity_medium),
            "dark" to stringResource(R.string.dday_opacity_dark),
        ),
        selected = selectedOpacity,
        onSelected = onOpacityChanged,
    )
}

/**
 * The text column takes whatever width the switch leaves through weight(1f), so a long description
 * wraps instead of pushing the switch off the row.
 */
@Composable
fun CalendarToggleOption(
    title: String,
    description: String,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(text = description, color = Color.Gray, fontSize = 12.sp)
        }
        Switch(checked = isChecked, onCheckedChange = onCheckedChange)
    }
}

/** The two [ai.tain.reelso.widget.common.BackgroundImageSource] values. */
@Composable
fun CalendarBackgroundImageSourceSelector(selectedSource: String, onSourceChanged: (String) -> Unit) {
    // Only the keys "character_profile" and "couple_home" are reported back; the resource labels
    // are just shown.
    FormatSelector(
        options = listOf(
            "character_profile" to stringResource(R.string.dday_background_character_profile),
            "couple_home" to stringResource(R.string.dday_background_couple_home),
        ),
        selected = selectedSource,
        onSelected = onSourceChanged,
    )
}
