/*
 * Links the calendar widget to the base receiver by supplying one CalendarWidget instance per
 * receiver and passing deletion of a widget's config, by widget id, to deleteCalendarWidgetConfig.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.widget.calendar.config.deleteCalendarWidgetConfig
import ai.tain.reelso.widget.common.BaseWidgetReceiver

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

class CalendarWidgetReceiver : BaseWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CalendarWidget()

    override fun deleteWidgetConfig(context: Context, widgetId: Int) {
        deleteCalendarWidgetConfig(context, widgetId)
    }
}
