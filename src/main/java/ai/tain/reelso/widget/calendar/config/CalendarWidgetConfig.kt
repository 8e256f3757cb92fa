package ai.tain.reelso.widget.calendar.config

import ai.tain.reelso.widget.common.WidgetConfig
import ai.tain.reelso.widget.common.WidgetConfigManager
import android.content.Context
import org.json.JSONObject

/**
 * Configuration settings for the calendar widget.
 *
 * @property backgroundOpacity The opacity level for the widget background, "medium" by default
 * @property showCharacterName Whether to show the character name in the widget
 * @property backgroundImageSource Which image to use for the background, "character_profile" by default
 */
data class CalendarWidgetConfig(
    val backgroundOpacity: String = "medium",
    val showCharacterName: Boolean = true,
    val backgroundImageSource: String = "character_profile",
) : WidgetConfig {
    /**
     * Keys here must match the ones fromJson reads, or saved values silently revert to defaults.
     */
    override fun toJson(): String {
        val json = JSONObject()
        json.put("backgroundOpacity", backgroundOpacity)
        json.put("showCharacterName", showCharacterName)
        json.put("backgroundImageSource", backgroundImageSource)
        return json.toString()
    }

    companion object {
        /**
         * Store name passed to WidgetConfigManager by the helpers below.
         */
        const val PREFS_NAME = "CalendarWidgetConfig"

        /**
         * Null, empty or unparsable input gives null. A missing key falls back to the same default
         * the constructor uses, so partial JSON still loads.
         */
        fun fromJson(json: String?): CalendarWidgetConfig? {
            if (json.isNullOrEmpty()) return null
            return try {
                val obj = JSONObject(json)
                CalendarWidgetConfig(
                    backgroundOpacity = obj.optString("backgroundOpacity", "medium"),
                    showCharacterName = obj.optBoolean("showCharacterName", true),
                    backgroundImageSource = obj.optString("backgroundImageSource", "character_profile"),
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}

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
