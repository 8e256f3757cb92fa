package ai.tain.reelso.widget.dday

import ai.tain.reelso.widget.common.WidgetConfigManager
import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import kotlinx.coroutines.launch

/**
 * Configuration Activity for Dday Widget
 * Shown when user adds a new D-day widget
 */
class DdayWidgetConfigActivity : ComponentActivity() {
    
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    
    /**
     * Attach base context with the app's selected locale
     */
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        // Null when the default locale list is empty; the system configuration is then kept
        // unchanged.
        val locale = androidx.core.os.LocaleListCompat.getDefault()[0]
        if (locale != null) {
            config.setLocale(locale)
        }
        // Wrapped before super so the activity's resources and Compose strings use that locale.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Get widget ID from intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        // If no valid widget ID, finish
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // A canceled result tells the widget host not to keep the new widget.
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        
        // Set result to CANCELED by default
        setResult(RESULT_CANCELED)
        
        setContent {
            MaterialTheme {
                DdayWidgetConfigScreen(
                    appWidgetId = appWidgetId,
                    onSave = { config ->
                        saveConfigAndFinish(config)
                    },
                    onCancel = {
                        finish()
                    }
                )
            }
        }
    }
    
    /**
     * Saves, returns RESULT_OK, finishes, then refreshes only the widget with this ID about 300 ms
     * later.
     */
    private fun saveConfigAndFinish(config: DdayWidgetConfig) {
        android.util.Log.d("DdayWidgetConfig", "=== SAVING CONFIG ===")
        android.util.Log.d("DdayWidgetConfig", "Widget ID: $appWidgetId")
        android.util.Log.d("DdayWidgetConfig", "Config: ${config.toJson()}")
        
        // Save config synchronously using commit() instead of apply()
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences("DdayWidgetConfig", Context.MODE_PRIVATE)
        // The key includes the widget ID, so each widget instance keeps its own config.
        val key = WidgetConfigManager.keyForWidget("DdayWidgetConfig", appWidgetId)
        // Written before finish so the delayed update reads the new config.
        prefs.edit().putString(key, config.toJson()).commit()  // commit() is synchronous
        
        // Read the saved value back
        ctx.getSharedPreferences("DdayWidgetConfig", Context.MODE_PRIVATE)
            .getString(key, null)
        
        // Set result and finish before triggering update
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // RESULT_OK with the same widget ID lets the host keep the widget.
        setResult(RESULT_OK, resultValue)
        finish()
        
        // Delay widget update
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            android.util.Log.d("DdayWidgetConfig", "Executing delayed widget update...")
            // Launch in GlobalScope so it's not tied to the activity lifecycle
            kotlinx.coroutines.GlobalScope.launch {
                try {
                    // Uses applicationContext, which outlives this finished activity.
                    val manager = androidx.glance.appwidget.GlanceAppWidgetManager(ctx)
                    val glanceIds = manager.getGlanceIds(DdayWidget::class.java)
                    android.util.Log.d("DdayWidgetConfig", "Found ${glanceIds.size} Glance widgets")
                    
                    for (glanceId in glanceIds) {
                        val widgetId = manager.getAppWidgetId(glanceId)
                        android.util.Log.d("DdayWidgetConfig", "Checking widget $widgetId against target $appWidgetId")
                        
                        // Only the widget being configured is updated; if none matches, nothing
                        // is.
                        if (widgetId == appWidgetId) {
                            android.util.Log.d("DdayWidgetConfig", "Found matching widget, calling forceUpdate...")
                            DdayWidget().forceUpdate(ctx, glanceId)
                            android.util.Log.d("DdayWidgetConfig", "forceUpdate() completed for widget $appWidgetId")
                            break
                        }
                    }
                } catch (e: Exception) {
                    // Errors are only logged; the saved config and the OK result stay in place.
                    android.util.Log.e("DdayWidgetConfig", "Delayed update failed", e)
                }
            }
        }, 300)
    }
}
