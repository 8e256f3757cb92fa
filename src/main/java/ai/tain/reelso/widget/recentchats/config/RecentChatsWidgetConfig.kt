/*
 * Keeps per-widget display settings, a theme and a name display mode, as JSON stored through
 * WidgetConfigManager under one preferences name. toJson writes both fields, and fromJson reads
 * them back, filling any missing key with the same defaults as the constructor. The top-level
 * helpers get, save or delete the config for a given widget id. Reading never yields null: absent
 * or unparseable data falls back to a default config.
 */
package ai.tain.reelso.widget.recentchats.config

import ai.tain.reelso.widget.common.WidgetConfig
import ai.tain.reelso.widget.common.WidgetConfigManager
import android.content.Context
import org.json.JSONObject

/**
 * Configuration for the Recent Chats widget
 */
data class RecentChatsWidgetConfig(
    val theme: String = "primary",
    val nameDisplay: String = "character_name"
) : WidgetConfig {

    override fun toJson(): String {
        return JSONObject().apply {
            put("theme", theme)
            put("nameDisplay", nameDisplay)
        }.toString()
    }

    companion object {
        const val PREFS_NAME = "RecentChatsWidgetConfig"

        /**
         * Parse config from JSON string
         */
        fun fromJson(json: String?): RecentChatsWidgetConfig? {
            // Null or empty input means nothing is stored, and returning null lets the caller
            // substitute defaults.
            if (json.isNullOrEmpty()) return null

            return try {
                val obj = JSONObject(json)
                RecentChatsWidgetConfig(
                    theme = obj.optString("theme", "primary"),
                    nameDisplay = obj.optString("nameDisplay", "character_name")
                )
            } catch (e: Exception) {
                // Malformed JSON, such as a truncated "{", is reported as null instead of
                // throwing.
                null
            }
        }
    }
}

// Helpers for reading and writing the config through WidgetConfigManager
fun getRecentChatsWidgetConfig(context: Context, widgetId: Int): RecentChatsWidgetConfig {
    val json = WidgetConfigManager.getConfigJson(context, RecentChatsWidgetConfig.PREFS_NAME, widgetId)
    return RecentChatsWidgetConfig.fromJson(json) ?: RecentChatsWidgetConfig()
}

fun saveRecentChatsWidgetConfig(context: Context, widgetId: Int, config: RecentChatsWidgetConfig) {
    WidgetConfigManager.saveConfig(context, RecentChatsWidgetConfig.PREFS_NAME, widgetId, config)
}

fun deleteRecentChatsWidgetConfig(context: Context, widgetId: Int) {
    WidgetConfigManager.deleteConfig(context, RecentChatsWidgetConfig.PREFS_NAME, widgetId)
}
