/*
 * Runs the setup screen shown when a recent-chats widget is placed, and reports the outcome to the
 * widget host through the activity result. The widget id comes from the launching intent, and
 * without one the activity cancels at once. The Compose screen returns a config, which is stored
 * as JSON in shared preferences under a per-widget key. The activity then returns RESULT_OK and,
 * 200 ms later, asks the matching Glance widget to redraw.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.common.WidgetConfigManager
import ai.tain.reelso.widget.recentchats.config.RecentChatsWidgetConfig

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.os.LocaleListCompat
import androidx.glance.appwidget.GlanceAppWidgetManager

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecentChatsWidgetConfigActivity : ComponentActivity() {
    
    /**
     * Stays invalid until onCreate reads it from the intent; saveConfigAndFinish uses the value
     * set there.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    
    override fun attachBaseContext(newBase: Context) {
        // Copies the base configuration so that only the locale changes, using the first default
        // locale; if that is null, the base locale stays.
        val configuration = Configuration(newBase.resources.configuration)
        val locale = LocaleListCompat.getDefault()[0]
        if (locale != null) {
            configuration.setLocale(locale)
        }
        val context = newBase.createConfigurationContext(configuration)
        super.attachBaseContext(context)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Get the Widget ID from the intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        // If no valid Widget ID, close the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        
        // Set the result to CANCELED initially
        setResult(RESULT_CANCELED)
        
        setContent {
            MaterialTheme {
                RecentChatsWidgetConfigScreen(
                    widgetId = appWidgetId,
                    onConfigSaved = { config ->
                        saveConfigAndFinish(config)
                    },
                    onCancel = {
                        finish()
                    }
                )
            }
        }
    }
    
    private fun saveConfigAndFinish(config: RecentChatsWidgetConfig) {
        Log.d("RecentChatsWidgetConfig", "=== SAVING CONFIG ===")
        Log.d("RecentChatsWidgetConfig", "Widget ID: $appWidgetId")
        Log.d("RecentChatsWidgetConfig", "Config: ${config.toJson()}")
        
        // Save the configuration
        val appCtx = applicationContext
        val prefs = appCtx.getSharedPreferences(RecentChatsWidgetConfig.PREFS_NAME, Context.MODE_PRIVATE)
        val key = WidgetConfigManager.keyForWidget(RecentChatsWidgetConfig.PREFS_NAME, appWidgetId)
        // commit writes synchronously, so the JSON is stored before the widget update reads it; a
        // false result is only logged, and RESULT_OK is still returned.
        val success = prefs.edit().putString(key, config.toJson()).commit()
        Log.d("RecentChatsWidgetConfig", "Save success: $success")

        // Set result and finish
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultValue)
        finish()

        // Führe den Widget-Update asynchron aus (verzögert)
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d("RecentChatsWidgetConfig", "Executing delayed widget update...")
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch {
                try {
                    val manager = GlanceAppWidgetManager(appCtx)
                    val widgetGlanceIds = manager.getGlanceIds(RecentChatsWidget::class.java)
                    Log.d("RecentChatsWidgetConfig", "Found ${widgetGlanceIds.size} Glance widgets")
                    
                    // getGlanceIds lists every instance of this widget, so only the one mapped to
                    // this app widget id is refreshed; if none matches, nothing is updated.
                    val glanceId = widgetGlanceIds.firstOrNull { manager.getAppWidgetId(it) == appWidgetId }
                    if (glanceId != null) {
                        Log.d("RecentChatsWidgetConfig", "Calling forceUpdate for widget $appWidgetId")
                        RecentChatsWidget().forceUpdate(appCtx, glanceId)
                        Log.d("RecentChatsWidgetConfig", "forceUpdate completed for widget $appWidgetId")
                    }
                } catch (e: Exception) {
                    Log.e("RecentChatsWidgetConfig", "Delayed forceUpdate failed", e)
                }
            }
        }, 200L)
    }
}
