/*
 * Renders the recent-chats home-screen widget with Glance. It reads the current widget size, picks
 * a small or medium layout by width, and works out from the height how many chat entries to list.
 * Everything sits in a rounded, themed box that opens the app through a deep-link intent when
 * tapped. Null data or an empty character list shows an empty-state view instead. Both layouts
 * stack a header above one row per character, looking up each avatar bitmap by thread id; they
 * differ only in header font size and the item composable used.
 */
package ai.tain.reelso.widget.recentchats.ui

import ai.tain.reelso.R
import ai.tain.reelso.widget.common.NameDisplayOption
import ai.tain.reelso.widget.common.RecentChatsTheme
import ai.tain.reelso.widget.common.WidgetColors
import ai.tain.reelso.widget.recentchats.RecentChatsWidget
import ai.tain.reelso.widget.recentchats.models.RecentChatsWidgetData

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Log tag shared by the size diagnostics in this file.
 */
private const val TAG = "RecentChatsWidget"

/**
 * Recent Chats Widget Composable
 *
 * Adapts layout based on widget size:
 * - Small (width < 290dp): compact header + character items
 * - Medium (width >= 290dp): header + character items
 *
 * Number of characters shown is calculated dynamically based on widget height.
 */
@Composable
fun RecentChatsWidgetContent(
    data: RecentChatsWidgetData?,
    theme: RecentChatsTheme,
    characterImages: Map<String, Bitmap?>,
    nameDisplay: NameDisplayOption = NameDisplayOption.CHARACTER_NAME
) {
    val size = LocalSize.current
    val widthDp = size.width.value
    val heightDp = size.height.value

    // Use width to determine layout: < 290dp = small, >= 290dp = medium
    val isSmallLayout = widthDp < RecentChatsWidget.MEDIUM_WIDTH_THRESHOLD

    // Calculate max characters based on height
    val maxCharacters = calculateMaxCharacters(heightDp)

    // Logs on every composition, so each resize or refresh of the widget adds a debug line with
    // the resolved layout choice.
    Log.d(TAG, "Widget size: ${widthDp}x${heightDp}, isSmall=$isSmallLayout, maxCharacters=$maxCharacters")

    // Intent to open the app
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // The deep-link URI carries source and widget_type query parameters that identify this
        // widget as the launch origin.
        this.data = Uri.parse("reelso://?source=widget&widget_type=recent_chats")
        // NEW_TASK is required when starting an activity from outside an activity context, as a
        // widget click does. CLEAR_TOP removes activities above an existing instance of the target
        // in its task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // The click action is on the outermost box, so a tap anywhere on the widget background
    // launches the intent.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(16.dp)
            .background(theme.backgroundColor)
            .clickable(actionStartActivity(intent)),
        contentAlignment = Alignment.TopStart
    ) {
        // A null data object and a non-null one with no characters both fall through to the empty
        // view.
        if (data != null && data.characters.isNotEmpty()) {
            if (isSmallLayout) {
                SmallRecentChatsContent(data, theme, characterImages, maxCharacters, nameDisplay)
            } else {
                MediumRecentChatsContent(data, theme, characterImages, maxCharacters, nameDisplay)
            }
        } else {
            EmptyRecentChatsView(theme)
        }
    }
}

/**
 * Calculate maximum characters based on widget height.
 * Assumes header takes ~26dp + padding, each item ~38dp.
 */
private fun calculateMaxCharacters(heightDp: Float): Int {
    // The 58dp reserve is the 26dp header estimate plus 16dp padding on both top and bottom,
    // matching the 16dp padding used by both content layouts.
    val headerHeight = 26f + 32f // header plus 16dp padding top and bottom
    val itemHeight = 38f // estimated height per item
    val availableHeight = heightDp - headerHeight
    // toInt truncates, and the clamp forces the result into 3..5 whatever the height. For example,
    // 200dp gives (200-58)/38 = 3.7, so 3. 250dp gives 192/38 = 5.05, so 5. 100dp gives 1.1, which
    // is raised to 3 even if three rows will not fit.
    return (availableHeight / itemHeight).toInt().coerceIn(3, 5)
}

/**
 * Empty state view when there are no chats to show.
 */
@Composable
fun EmptyRecentChatsView(theme: RecentChatsTheme) {
    // The Glance context is needed here only to resolve the title and subtitle string resources.
    val context = LocalContext.current

    // Intent to open the app
    val intent = Intent(Intent.ACTION_VIEW).apply {
        this.data = Uri.parse("reelso://?source=widget&widget_type=recent_chats")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // This column repeats the same launch intent as the enclosing box, so the empty state opens
    // the app whichever modifier receives the tap.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(16.dp)
            .clickable(actionStartActivity(intent)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "♥",
            style = TextStyle(
                color = ColorProvider(WidgetColors.heartColor),
                fontSize = 24.sp
            )
        )

        Spacer(modifier = GlanceModifier.height(8.dp))

        Text(
            text = context.getString(R.string.recent_chats_empty_title),
            style = TextStyle(
                color = ColorProvider(theme.textColor),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        )

        Spacer(modifier = GlanceModifier.height(4.dp))

        Text(
            text = context.getString(R.string.recent_chats_empty_subtitle),
            style = TextStyle(
                color = ColorProvider(theme.textColor.copy(alpha = 0.6f)),
                fontSize = 8.sp,
                textAlign = TextAlign.Center
            )
        )
    }
}

/**
 * Small content - Header + small character items.
 * Top-anchored layout with header below padding.
 */
@Composable
fun SmallRecentChatsContent(
    data: RecentChatsWidgetData,
    theme: RecentChatsTheme,
    characterImages: Map<String, Bitmap?>,
    maxCharacters: Int,
    nameDisplay: NameDisplayOption
) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Header with heart icon - below padding
        RecentChatsHeader(theme = theme, fontSize = 10)

        Spacer(modifier = GlanceModifier.height(10.dp))

        // Character items column - one item per row, top-anchored
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // take() returns every character when there are fewer than maxCharacters, so short
            // lists render without blank slots. A 6dp spacer follows every item, including the
            // last.
            data.characters.take(maxCharacters).forEach { character ->
                SmallCharacterItem(
                    character = character,
                    theme = theme,
                    bitmap = characterImages[character.threadId],
                    nameDisplay = nameDisplay
                )
                Spacer(modifier = GlanceModifier.height(6.dp))
            }
        }
    }
}

/**
 * Medium content - Header + character items.
 * Top-anchored layout with header below padding.
 */
@Composable
fun MediumRecentChatsContent(
    data: RecentChatsWidgetData,
    theme: RecentChatsTheme,
    characterImages: Map<String, Bitmap?>,
    maxCharacters: Int,
    nameDisplay: NameDisplayOption
) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Header with heart icon
        RecentChatsHeader(theme = theme, fontSize = 12)

        Spacer(modifier = GlanceModifier.height(10.dp))

        // Character items column - top-anchored (dynamic count based on height)
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The same maxCharacters clamp as the small layout applies here, so medium widgets
            // also show between three and five rows when enough characters exist.
            data.characters.take(maxCharacters).forEach { character ->
                MediumCharacterItem(
                    character = character,
                    theme = theme,
                    bitmap = characterImages[character.threadId],
                    nameDisplay = nameDisplay
                )
                Spacer(modifier = GlanceModifier.height(6.dp))
            }
        }
    }
}

/**
 * Header for Recent Chats widget: heart icon followed by the title.
 */
@Composable
fun RecentChatsHeader(theme: RecentChatsTheme, fontSize: Int) {
    val context = LocalContext.current

    // The heart glyph stays at 12sp whatever fontSize is passed. Only the title text scales with
    // the parameter.
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Heart icon
        Text(
            text = "♥",
            style = TextStyle(
                color = ColorProvider(WidgetColors.heartColor),
                fontSize = 12.sp
            )
        )

        Spacer(modifier = GlanceModifier.width(4.dp))

        // The title is bold and uses the theme text colour, while the heart uses a fixed
        // widget-wide colour independent of the theme.
        Text(
            text = context.getString(R.string.recent_chats_title),
            style = TextStyle(
                color = ColorProvider(theme.textColor),
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}
