/*
 * A Glance row for one calendar event: a small rounded mark tinted with the event type's colour, a
 * 6 dp gap, then the title on a single line in the given text colour. isLargerText switches both
 * the mark (8 dp or 6 dp) and the font (14 sp or 12 sp).
 */
package ai.tain.reelso.widget.calendar.ui

import ai.tain.reelso.widget.calendar.models.CalendarEvent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * One event row: a mark in its type's colour, then the title (larger in the medium layout).
 */
@Composable
fun EventItemView(
    event: CalendarEvent,
    isLargerText: Boolean,
    textColor: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 4 dp corner radius is at least half of either size, so the mark is drawn as a circle
        // in both layouts.
        Box(
            modifier = GlanceModifier
                .size(if (isLargerText) 8.dp else 6.dp)
                .cornerRadius(4.dp)
                .background(event.type.color),
        ) {}
        Spacer(modifier = GlanceModifier.width(6.dp))
        // maxLines = 1 keeps each event to one row, and longer titles are cut off.
        Text(
            text = event.title,
            style = TextStyle(
                color = ColorProvider(textColor),
                fontSize = if (isLargerText) 14.sp else 12.sp,
            ),
            maxLines = 1,
        )
    }
}
