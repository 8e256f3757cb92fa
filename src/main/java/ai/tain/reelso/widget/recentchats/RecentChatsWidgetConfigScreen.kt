/*
 * A Compose settings screen for one recent chats widget. It reads the widget's saved config once
 * and seeds two states from it, the theme and the name display option. Both go to the body (a live
 * preview and two selectors) and, together with onConfigSaved, to the top bar's actions. The
 * preview and the theme selector hold the same state object, so picking a theme redraws the
 * preview at once. The selectors store each option's value string while showing a localized label.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.R
import ai.tain.reelso.widget.common.NameDisplayOption
import ai.tain.reelso.widget.common.RecentChatsTheme
import ai.tain.reelso.widget.dday.FormatSelector
import ai.tain.reelso.widget.dday.SectionTitle
import ai.tain.reelso.widget.recentchats.config.RecentChatsWidgetConfig
import ai.tain.reelso.widget.recentchats.config.getRecentChatsWidgetConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Recent chats widget settings, built from the parts that share the theme and name display
 * states, each preset from this widget's saved config.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentChatsWidgetConfigScreen(
    widgetId: Int,
    onConfigSaved: (RecentChatsWidgetConfig) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no key, so the saved config is read on the first composition only.
    val existingConfig = remember { getRecentChatsWidgetConfig(context, widgetId) }
    val selectedTheme = remember { mutableStateOf(existingConfig.theme) }
    val selectedNameDisplay = remember { mutableStateOf(existingConfig.nameDisplay) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.recent_chats_config_title)) },
                navigationIcon = { remember(onCancel) { CancelButtonContent(onCancel) }() },
                actions = {
                    with(remember(onConfigSaved) { TopBarActions(onConfigSaved, selectedTheme, selectedNameDisplay) }) {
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
            // The preview part holds selectedTheme itself, not its value, so it follows every
            // change the selector below makes.
            remember { ThemePreviewContent(selectedTheme) }()
            SectionTitle(stringResource(R.string.recent_chats_config_theme))
            remember { ThemeSelectorContent(selectedTheme) }()
            SectionTitle(stringResource(R.string.recent_chats_config_name_display))
            remember { NameDisplaySelectorContent(selectedNameDisplay) }()
        }
    }
}

/** Text of the Cancel button ([CancelButtonContent]). */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.recent_chats_config_cancel))
}

/** Text of the Done button ([TopBarActions]). */
internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.recent_chats_config_done))
}

/** The four themes by their display names; stores the theme's value. */
@Composable
fun ThemeSelector(theme: String, onThemeChange: (String) -> Unit) {
    // One option per RecentChatsTheme entry, in declaration order; the stored value is the entry's
    // value and the label comes from its display name resource.
    FormatSelector(
        options = RecentChatsTheme.entries.map { it.value to stringResource(it.displayNameResId) },
        selected = theme,
        onSelected = onThemeChange,
    )
}

/** A header row of the widget drawn in the theme's colours. */
@Composable
fun ThemePreview(theme: RecentChatsTheme) {
    // Modifier order matters here. clip comes before background so the colour is cut to the
    // rounded shape, and padding comes after background so the colour fills the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(theme.backgroundColor)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 24 dp circle in the theme's badge colour, placed 8 dp before the title.
        Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(theme.badgeColor))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.recent_chats_title),
            color = theme.textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The two [NameDisplayOption]s; stores the option's value. */
@Composable
fun NameDisplaySelector(nameDisplay: String, onChange: (String) -> Unit) {
    // Two fixed options; the option's value string is what the callback receives.
    FormatSelector(
        options = listOf(
            NameDisplayOption.CHARACTER_NAME.value to stringResource(R.string.recent_chats_name_character),
            NameDisplayOption.CHAT_ROOM_NAME.value to stringResource(R.string.recent_chats_name_chat_room),
        ),
        selected = nameDisplay,
        onSelected = onChange,
    )
}
