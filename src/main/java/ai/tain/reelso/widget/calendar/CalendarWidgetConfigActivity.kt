/*
 * Configuration screen for a calendar home-screen widget. It reads the widget id from the
 * launching intent, shows a Compose screen, and on save stores the config as JSON in shared
 * preferences under a per-widget key. It then returns RESULT_OK with that id and, after a 200 ms
 * delay, refreshes the matching Glance widget.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig
import ai.tain.reelso.widget.common.WidgetConfigManager
import android.app.Activity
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

class CalendarWidgetConfigActivity : ComponentActivity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        // An empty default locale list gives null here, so the configuration keeps its existing
        // locale.
        LocaleListCompat.getDefault()[0]?.let { config.setLocale(it) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing intent or missing extras both fall back to INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // The result is cancelled up front, so leaving through back or onCancel reports
        // cancellation. Only saveConfigAndFinish replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        setContent {
            MaterialTheme {
                CalendarWidgetConfigScreen(
                    appWidgetId = appWidgetId,
                    onSave = { config -> saveConfigAndFinish(config) },
                    onCancel = { finish() },
                )
            }
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun saveConfigAndFinish(config: CalendarWidgetConfig) {
        Log.d("CalendarWidgetConfig", "=== SAVING CONFIG ===")
        Log.d("CalendarWidgetConfig", "Widget ID: $appWidgetId")
        Log.d("CalendarWidgetConfig", "Config: ${config.toJson()}")

        // The application context is captured because the activity finishes before the delayed
        // update runs.
        val appContext = applicationContext
        val prefs = appContext.getSharedPreferences(CalendarWidgetConfig.PREFS_NAME, MODE_PRIVATE)
        val key = WidgetConfigManager.keyForWidget(CalendarWidgetConfig.PREFS_NAME, appWidgetId)
        // Because commit() blocks until written, the widget's later read finds the new JSON. A
        // false result is only logged, and the activity still reports success.
        val saveSuccess = prefs.edit().putString(key, config.toJson()).commit() // Use commit() for synchronous save

        Log.d("CalendarWidgetConfig", "Save success: $saveSuccess")

        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(Activity.RESULT_OK, resultValue)
        finish()

        // Use a handler to delay the widget update
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d("CalendarWidgetConfig", "Executing delayed widget update...")
            // Trigger widget update using a CalendarWidget instance
            GlobalScope.launch {
                try {
                    val glanceManager = GlanceAppWidgetManager(appContext)
                    val glanceIds = glanceManager.getGlanceIds(CalendarWidget::class.java)
                    Log.d("CalendarWidgetConfig", "Found ${glanceIds.size} Glance widgets")

                    // Glance ids are mapped back to platform ids to pick the widget just
                    // configured. If none matches, nothing is refreshed.
                    val glanceId = glanceIds.firstOrNull { glanceId ->
                        glanceManager.getAppWidgetId(glanceId) == appWidgetId
                    }
                    if (glanceId != null) {
                        Log.d("CalendarWidgetConfig", "Calling forceUpdate for widget $appWidgetId")
                        CalendarWidget().forceUpdate(appContext, glanceId)
                        Log.d("CalendarWidgetConfig", "forceUpdate completed for widget $appWidgetId")
                    }
                } catch (e: Exception) {
                    Log.e("CalendarWidgetConfig", "Delayed forceUpdate failed", e)
                }
            }
        }, 200) // Delay by 200ms
    }
}
