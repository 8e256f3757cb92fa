/*
 * Holds one D-day widget's settings and converts them to and from a JSON string. toJson writes
 * every field, storing a null image URL as an empty string. fromJson does the reverse: it turns
 * empty URLs back into null and fills any missing key with the constructor's default. The three
 * top-level helpers pass PREFS_NAME and the widget id to WidgetConfigManager to read, save or
 * delete one widget's entry.
 */
package ai.tain.reelso.widget.dday.config

import ai.tain.reelso.widget.common.WidgetConfig
import ai.tain.reelso.widget.common.WidgetConfigManager
import android.content.Context
import org.json.JSONObject

data class DdayWidgetConfig(
    val threadId: String = "",
    val chatbotId: String = "",
    val characterName: String = "",
    val characterImageUrl: String? = null,
    val homeBackgroundImageUrl: String? = null,
    val anniversaryId: String = "",
    val anniversaryLabel: String = "",
    val anniversaryDate: String = "",
    val dayCountFormat: String = "plus_days",
    val dateDisplayFormat: String = "dot",
    val backgroundOpacity: String = "medium",
    val backgroundImageSource: String = "character_profile"
) : WidgetConfig {

    override fun toJson(): String {
        return JSONObject().apply {
            put("threadId", threadId)
            put("chatbotId", chatbotId)
            put("characterName", characterName)
            // The key is always written. Because fromJson maps "" back to null, a null URL and an
            // empty-string URL are stored the same way.
            put("characterImageUrl", characterImageUrl ?: "")
            put("homeBackgroundImageUrl", homeBackgroundImageUrl ?: "")
            put("anniversaryId", anniversaryId)
            put("anniversaryLabel", anniversaryLabel)
            put("anniversaryDate", anniversaryDate)
            put("dayCountFormat", dayCountFormat)
            put("dateDisplayFormat", dateDisplayFormat)
            put("backgroundOpacity", backgroundOpacity)
            put("backgroundImageSource", backgroundImageSource)
        }.toString()
    }

    companion object {
        /**
         * All three helpers use this name, so every widget's entry is filed under it and told
         * apart only by widget id.
         */
        const val PREFS_NAME = "DdayWidgetConfig"

        fun fromJson(json: String?): DdayWidgetConfig? {
            // Null or empty input returns null without parsing, so a widget with nothing stored
            // has no config.
            if (json.isNullOrEmpty()) return null
            return try {
                val obj = JSONObject(json)
                // The optString fallbacks match the constructor defaults. For example, JSON
                // without "dayCountFormat" still yields "plus_days".
                DdayWidgetConfig(
                    threadId = obj.optString("threadId", ""),
                    chatbotId = obj.optString("chatbotId", ""),
                    characterName = obj.optString("characterName", ""),
                    characterImageUrl = obj.optString("characterImageUrl", "").ifEmpty { null },
                    homeBackgroundImageUrl = obj.optString("homeBackgroundImageUrl", "").ifEmpty { null },
                    anniversaryId = obj.optString("anniversaryId", ""),
                    anniversaryLabel = obj.optString("anniversaryLabel", ""),
                    anniversaryDate = obj.optString("anniversaryDate", ""),
                    dayCountFormat = obj.optString("dayCountFormat", "plus_days"),
                    dateDisplayFormat = obj.optString("dateDisplayFormat", "dot"),
                    backgroundOpacity = obj.optString("backgroundOpacity", "medium"),
                    backgroundImageSource = obj.optString("backgroundImageSource", "character_profile")
                )
            } catch (e: Exception) {
                // Malformed JSON also gives null, so callers cannot tell a corrupt entry from a
                // missing one.
                null
            }
        }
    }
}

fun getDdayWidgetConfig(context: Context, widgetId: Int): DdayWidgetConfig? {
    val json = WidgetConfigManager.getConfigJson(context, DdayWidgetConfig.PREFS_NAME, widgetId)
    return DdayWidgetConfig.fromJson(json)
}

fun saveDdayWidgetConfig(context: Context, widgetId: Int, config: DdayWidgetConfig) {
    // The config object itself is passed here, not its JSON.
    WidgetConfigManager.saveConfig(context, DdayWidgetConfig.PREFS_NAME, widgetId, config)
}

fun deleteDdayWidgetConfig(context: Context, widgetId: Int) {
    WidgetConfigManager.deleteConfig(context, DdayWidgetConfig.PREFS_NAME, widgetId)
}
