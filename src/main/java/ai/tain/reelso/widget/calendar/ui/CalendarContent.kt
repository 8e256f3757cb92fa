/*
 * Renders a Glance home-screen calendar widget. CalendarWidgetContent builds the tap intent and
 * draws the background, either a bitmap under a dark overlay or a plain color. It then picks the
 * empty, small or medium layout from the widget's width. The small and medium layouts size their
 * event lists from the widget height via calculateMaxEvents, then call getUpcomingEvents, which
 * uses parseEventDate to keep events dated today or later, sorts them and truncates the list. Text
 * is white over a background image and uses the default color otherwise.
 */
package ai.tain.reelso.widget.calendar.ui

import ai.tain.reelso.R
import ai.tain.reelso.widget.calendar.CalendarWidget
import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig
import ai.tain.reelso.widget.calendar.models.CalendarEvent
import ai.tain.reelso.widget.calendar.models.CalendarWidgetData
import ai.tain.reelso.widget.common.BackgroundOpacity
import ai.tain.reelso.widget.common.WidgetColors
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CalendarWidgetContent(
    data: CalendarWidgetData?,
    config: CalendarWidgetConfig,
    backgroundBitmap: Bitmap?
) {
    // Create deep link intent for widget click
    // Uses /calendar/{threadId}/{chatbotId} path format
    val deepLinkIntent = Intent(Intent.ACTION_VIEW).apply {
        // The calendar deep link is used only when data exists and both threadId and chatbotId are
        // non-empty; a missing id in either position falls back to the couple route.
        this.data = if (data != null && data.threadId.isNotEmpty() && data.chatbotId.isNotEmpty()) {
            Uri.parse("reelso://calendar/${data.threadId}/${data.chatbotId}?source=widget&widget_type=calendar")
        } else {
            // Fallback to couple screen if no calendar data
            Uri.parse("reelso://couple?source=widget&widget_type=calendar")
        }
        // NEW_TASK together with CLEAR_TOP brings the target activity's task forward and removes
        // activities above an existing instance instead of stacking a new copy.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // This flag is passed down to the layouts, which use it to choose white text so the text stays
    // readable on the darkened image.
    val hasBackgroundImage = backgroundBitmap != null
    // The configured value is mapped here, and its opacity becomes the alpha of the black overlay
    // drawn over the image.
    val backgroundOpacity = BackgroundOpacity.fromValue(config.backgroundOpacity)

    // The click modifier sits on the outermost Box, so a tap anywhere on the widget launches the
    // deep link, including on the empty view.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(16.dp)
            .clickable(onClick = actionStartActivity(deepLinkIntent)),
        contentAlignment = Alignment.TopStart
    ) {
        // Background image
        if (hasBackgroundImage && backgroundBitmap != null) {
            // Box children are drawn in order, so the image must come before the overlay for the
            // overlay to darken it. Crop fills the widget and may cut off edges of the image.
            Image(
                provider = ImageProvider(backgroundBitmap),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Dark overlay based on opacity setting
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = backgroundOpacity.opacity))
            ) {}
        } else {
            // The empty Box acts as a solid default background when no bitmap was supplied.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(WidgetColors.defaultBackgroundColor)
            ) {}
        }

        // Content
        if (data == null || data.characterName.isEmpty()) {
            // The empty view is shown whenever the character name is blank, even if events exist.
            EmptyCalendarView()
        } else {
            val size = LocalSize.current
            // EmptyCalendarView scales its font at the same width threshold.
            val isSmall = size.width.value <= CalendarWidget.MEDIUM_WIDTH_THRESHOLD

            if (isSmall) {
                SmallCalendarContent(data, hasBackgroundImage)
            } else {
                MediumCalendarContent(data, config, hasBackgroundImage)
            }
        }
    }
}

@Composable
fun SmallCalendarContent(
    data: CalendarWidgetData,
    hasBackgroundImage: Boolean
) {
    val textColor = if (hasBackgroundImage) Color.White else WidgetColors.defaultTextColor
    // LocalDate.now() uses the system default time zone, and getUpcomingEvents reads it again
    // separately.
    val today = LocalDate.now()
    val size = LocalSize.current
    // The small layout reserves 50dp for its date header. For example, a 150dp height gives (150 -
    // 50 - 24) / 40 = 1.9, truncated to 1 event.
    val maxEvents = calculateMaxEvents(size.height.value, isSmallLayout = true)

    // Get upcoming events (today and future)
    val upcomingEvents = getUpcomingEvents(data.events, maxEvents)

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(12.dp)
    ) {
        // Date header
        Column {
            // Locale.ENGLISH is fixed, so the SHORT weekday name, such as Mon, ignores the device
            // language.
            Text(
                text = today.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH),
                style = TextStyle(
                    color = ColorProvider(textColor),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = "${today.dayOfMonth}",
                style = TextStyle(
                    color = ColorProvider(textColor),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }

        // The weighted spacer takes the leftover height, pushing the events or the no-events text
        // to the bottom.
        Spacer(modifier = GlanceModifier.defaultWeight())

        // Events preview
        if (upcomingEvents.isEmpty()) {
            Text(
                text = LocalContext.current.getString(R.string.calendar_no_events),
                style = TextStyle(
                    color = ColorProvider(textColor.copy(alpha = 0.8f)),
                    fontSize = 12.sp
                )
            )
        } else {
            Column(
                verticalAlignment = Alignment.Bottom
            ) {
                // A 4dp spacer follows every event, including the last one.
                upcomingEvents.forEach { event ->
                    EventItemView(
                        event = event,
                        isLargerText = false,
                        textColor = textColor
                    )
                    Spacer(modifier = GlanceModifier.height(4.dp))
                }
            }
        }
    }
}

@Composable
fun MediumCalendarContent(
    data: CalendarWidgetData,
    config: CalendarWidgetConfig,
    hasBackgroundImage: Boolean
) {
    val textColor = if (hasBackgroundImage) Color.White else WidgetColors.defaultTextColor
    val today = LocalDate.now()
    val size = LocalSize.current
    // Without the small-layout deduction, a 200dp height gives (200 - 24) / 40 = 4.4, so 4 events.
    val maxEvents = calculateMaxEvents(size.height.value, isSmallLayout = false)

    // Get upcoming events (today and future)
    val upcomingEvents = getUpcomingEvents(data.events, maxEvents)

    // Both child columns use defaultWeight, so they split the width evenly between date info and
    // events.
    Row(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(12.dp)
    ) {
        // Left column - Date info
        Column(
            modifier = GlanceModifier
                .fillMaxHeight()
                .defaultWeight(),
        ) {
            // Month and Day
            Text(
                text =
                today.format(DateTimeFormatter.ofPattern("MMM dd", Locale.ENGLISH)),
                style = TextStyle(
                    color = ColorProvider(textColor),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            // Day of week
            Text(
                text = today.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH),
                style = TextStyle(
                    color = ColorProvider(textColor),
                    fontSize = 14.sp
                )
            )

            // This spacer keeps the character name pinned to the bottom of the left column.
            Spacer(modifier = GlanceModifier.defaultWeight())

            // Character name at bottom
            if (config.showCharacterName && data.characterName.isNotEmpty()) {
                // The name is shown only if the config enables it. maxLines keeps a long name to
                // one line so it cannot push the layout.
                Text(
                    text = data.characterName,
                    style = TextStyle(
                        color = ColorProvider(textColor.copy(alpha = 0.8f)),
                        fontSize = 12.sp
                    ),
                    maxLines = 1
                )
            }
        }

        // Right column - Events
        Column(
            modifier = GlanceModifier
                .fillMaxHeight()
                .defaultWeight(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The no-events text here is larger (14sp) than in the small layout (12sp).
            if (upcomingEvents.isEmpty()) {
                Text(
                    text = LocalContext.current.getString(R.string.calendar_no_events),
                    style = TextStyle(
                        color = ColorProvider(textColor.copy(alpha = 0.8f)),
                        fontSize = 14.sp
                    )
                )
            } else {
                // Events use the larger text variant in this layout, and each one is followed by a
                // 4dp gap.
                upcomingEvents.forEach { event ->
                    EventItemView(
                        event = event,
                        isLargerText = true,
                        textColor = textColor
                    )
                    Spacer(modifier = GlanceModifier.height(4.dp))
                }
            }
        }
    }
}

@Composable
fun EmptyCalendarView() {
    val context = LocalContext.current
    val size = LocalSize.current
    // Above the threshold every font grows by 1.2. For example, the title goes from 10sp to 12sp
    // and the subtitle from 8sp to 9.6sp.
    val fontScale = if (size.width.value > CalendarWidget.MEDIUM_WIDTH_THRESHOLD) 1.2f else 1.0f

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The glyph text has no color set, unlike the two texts below it, and is scaled by the
        // same fontScale.
        Text(
            text = "\ud83d\udcc5",
            style = TextStyle(
                fontSize = (24 * fontScale).sp
            )
        )
        Spacer(modifier = GlanceModifier.height(8.dp))
        Text(
            text = context.getString(R.string.calendar_empty_title),
            style = TextStyle(
                color = ColorProvider(WidgetColors.defaultTextColor),
                fontSize = (10 * fontScale).sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        )
        Spacer(modifier = GlanceModifier.height(4.dp))
        Text(
            text = context.getString(R.string.calendar_empty_subtitle),
            style = TextStyle(
                color = ColorProvider(WidgetColors.defaultTextColor.copy(alpha = 0.6f)),
                fontSize = (8 * fontScale).sp,
                textAlign = TextAlign.Center
            )
        )
    }
}

/**
 * Filter and sort events to show upcoming events
 */
private fun getUpcomingEvents(events: List<CalendarEvent>, maxCount: Int): List<CalendarEvent> {
    val today = LocalDate.now()
    // sortedBy compares the raw date strings. For zero-padded yyyy-MM-dd values this matches
    // chronological order, and events on the same date keep their input order because the sort is
    // stable.
    return events
        .filter { event ->
            val eventDate = parseEventDate(event.date)
            // Events whose date fails to parse are dropped. Today's events are kept because the
            // test is not-before rather than after.
            eventDate != null && !eventDate.isBefore(today)
        }
        .sortedBy { it.date }
        .take(maxCount)
}

/**
 * Calculate maximum events to display based on widget height
 */
private fun calculateMaxEvents(heightDp: Float, isSmallLayout: Boolean): Int {
    // Only the small layout subtracts 50dp, for the date header stacked above its events; the
    // medium layout puts the date beside them.
    val effectiveHeight = if (isSmallLayout) heightDp - 50f else heightDp
    val headerHeight = 24f
    val eventHeight = 40f

    val availableHeight = effectiveHeight - headerHeight
    // toInt truncates toward zero, so a partial event slot is never counted.
    val eventsCount = (availableHeight / eventHeight).toInt()

    // The result is clamped to 1..5. A small layout 60dp tall gives (60 - 50 - 24) / 40 = -0.35,
    // which truncates to 0 and is raised to 1, so one event is still requested.
    return eventsCount.coerceIn(1, 5)
}

/**
 * Parse date string in "yyyy-MM-dd" format
 */
private fun parseEventDate(dateString: String): LocalDate? {
    return try {
        // A new formatter is built on each call. The pattern requires hyphen-separated year, month
        // and day.
        LocalDate.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    } catch (e: Exception) {
        // Any parse failure returns null, and getUpcomingEvents then excludes that event instead
        // of failing the whole render.
        null
    }
}
