package ai.tain.reelso.widget.common

import android.content.Context

/**
 * Generic manager for widget configurations
 * Handles SharedPreferences operations for any widget configuration type
 */
object WidgetConfigManager {
    /**
     * Generate SharedPreferences key from widget ID
     * Special case: CalendarWidgetConfig uses "calendar_widget_config_" prefix,
     * others use "widget_config_" prefix
     */
    fun keyForWidget(prefsName: String, widgetId: Int): String {
        // Only the exact name "CalendarWidgetConfig" gets the calendar prefix; e.g. widget 42
        // elsewhere maps to "widget_config_42".
        return if (prefsName == "CalendarWidgetConfig") {
            "calendar_widget_config_$widgetId"
        } else {
            "widget_config_$widgetId"
        }
    }
    
    /**
     * Get configuration JSON string for a widget
     */
    fun getConfigJson(
        context: Context,
        prefsName: String,
        widgetId: Int
    ): String? {
        val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val key = keyForWidget(prefsName, widgetId)
        // Null when nothing is stored for this widget, e.g. before the first save or after
        // deleteConfig.
        return prefs.getString(key, null)
    }
    
    /**
     * Save configuration for a widget
     * @param context The context
     * @param prefsName SharedPreferences file name
     * @param widgetId App widget ID
     * @param config Configuration object implementing WidgetConfig
     */
    fun saveConfig(
        context: Context,
        prefsName: String,
        widgetId: Int,
        config: WidgetConfig
    ) {
        val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val key = keyForWidget(prefsName, widgetId)
        // apply() updates memory at once but writes to disk asynchronously, so reads right after
        // already see the value.
        prefs.edit().putString(key, config.toJson()).apply()
    }
    
    /**
     * Delete configuration for a widget
     */
    fun deleteConfig(
        context: Context,
        prefsName: String,
        widgetId: Int
    ) {
        val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val key = keyForWidget(prefsName, widgetId)
        prefs.edit().remove(key).apply()
    }
}
