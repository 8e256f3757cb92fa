@file:JvmName("CalendarWidgetConfigKt")

package ai.tain.reelso.widget.calendar.config

import ai.tain.reelso.widget.common.WidgetConfigManager
import android.content.Context

fun getCalendarWidgetConfig(
    context: Context,
    widgetId: Int,
): CalendarWidgetConfig {
    val json = WidgetConfigManager.getConfigJson(context, CalendarWidgetConfig.PREFS_NAME, widgetId)
    // A missing or unreadable stored config yields defaults, so callers never get null.
    return CalendarWidgetConfig.fromJson(json) ?: CalendarWidgetConfig()
}

fun saveCalendarWidgetConfig(
    context: Context,
    widgetId: Int,
    config: CalendarWidgetConfig,
) {
    WidgetConfigManager.saveConfig(context, CalendarWidgetConfig.PREFS_NAME, widgetId, config)
}

fun deleteCalendarWidgetConfig(
    context: Context,
    widgetId: Int,
) {
    WidgetConfigManager.deleteConfig(context, CalendarWidgetConfig.PREFS_NAME, widgetId)
}
