@file:JvmName("DdayWidgetConfigKt")

package ai.tain.reelso.widget.dday.config

import ai.tain.reelso.widget.common.WidgetConfigManager
import android.content.Context

/**
 * Returns null when nothing is stored for this widgetId or the stored JSON cannot be parsed.
 */
fun getDdayWidgetConfig(context: Context, widgetId: Int): DdayWidgetConfig? {
    val json = WidgetConfigManager.getConfigJson(context, DdayWidgetConfig.PREFS_NAME, widgetId)
    return DdayWidgetConfig.fromJson(json)
}

fun saveDdayWidgetConfig(context: Context, widgetId: Int, config: DdayWidgetConfig) {
    WidgetConfigManager.saveConfig(context, DdayWidgetConfig.PREFS_NAME, widgetId, config)
}

fun deleteDdayWidgetConfig(context: Context, widgetId: Int) {
    WidgetConfigManager.deleteConfig(context, DdayWidgetConfig.PREFS_NAME, widgetId)
}
