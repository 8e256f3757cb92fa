/*
 * Renders a calendar home-screen widget with Glance from three inputs: per-widget config, calendar
 * data shared through the app's SharedPreferences, and a background bitmap. forceUpdate reads the
 * shared data and serializes it to JSON. It then downloads the chosen background image to a local
 * cache file and writes the JSON, the cache path and a timestamp into the widget's Glance
 * preferences state before asking Glance to redraw. provideGlance reads the same data once and
 * preloads a bitmap. Its content block prefers whatever forceUpdate stored and falls back to those
 * preloaded values until then.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.widget.calendar.config.getCalendarWidgetConfig
import ai.tain.reelso.widget.calendar.models.CalendarWidgetData
import ai.tain.reelso.widget.calendar.ui.CalendarWidgetContent
import ai.tain.reelso.widget.common.BackgroundImageSource
import ai.tain.reelso.widget.common.UpdatableGlanceWidget
import ai.tain.reelso.widget.common.WidgetImageLoader

import android.content.Context
import android.graphics.BitmapFactory

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition

import java.io.File

class CalendarWidget : GlanceAppWidget(), UpdatableGlanceWidget {

    override val sizeMode = SizeMode.Exact

    /**
     * Widget state is a Preferences store, which lets the content block read the three keys at the
     * bottom through currentState.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    companion object {
        private const val TAG = "CalendarWidget"
        private const val CACHE_PREFIX = "calendar"
        const val MEDIUM_WIDTH_THRESHOLD = 200f
    }

    override suspend fun forceUpdate(context: Context, glanceId: GlanceId) {
        val appWidgetManager = GlanceAppWidgetManager(context)
        val appWidgetId = appWidgetManager.getAppWidgetId(glanceId)
        val config = getCalendarWidgetConfig(context, appWidgetId)
        // A null result leaves the stored JSON empty and skips the image download.
        val data = loadCalendarWidgetDataFromPrefs(context)
        
        // Serialize data to JSON string
        val dataJson = data?.let { widgetData ->
            val json = org.json.JSONObject().apply {
                put("characterName", widgetData.characterName)
                // Null URLs are written as empty strings instead of being left out of the JSON.
                put("characterImageUrl", widgetData.characterImageUrl ?: "")
                put("homeBackgroundImageUrl", widgetData.homeBackgroundImageUrl ?: "")
                put("threadId", widgetData.threadId)
                put("chatbotId", widgetData.chatbotId)
                put("events", org.json.JSONArray().apply {
                    widgetData.events.forEach { event ->
                        put(org.json.JSONObject().apply {
                            put("id", event.id)
                            put("title", event.title)
                            put("date", event.date)
                            // Event types are stored by their typeName string.
                            put("type", event.type.typeName)
                        })
                    }
                })
            }
            json.toString()
        } ?: ""
        
        // Determine which image to cache based on background image source
        val imageUrl = data?.let { widgetData ->
            val backgroundImageSource = BackgroundImageSource.fromValue(config.backgroundImageSource)
            // Each source falls back to the other URL when its own is null or empty. For example,
            // CHARACTER_PROFILE with an empty characterImageUrl uses homeBackgroundImageUrl. If
            // that is also null or empty, no image is cached.
            when (backgroundImageSource) {
                BackgroundImageSource.CHARACTER_PROFILE -> {
                    widgetData.characterImageUrl?.takeIf { it.isNotEmpty() } ?: widgetData.homeBackgroundImageUrl
                }
                BackgroundImageSource.COUPLE_HOME_BACKGROUND -> {
                    widgetData.homeBackgroundImageUrl?.takeIf { it.isNotEmpty() } ?: widgetData.characterImageUrl
                }
            }
        }
        
        // Download and cache image
        var localImagePath = ""
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            // A failed download leaves localImagePath empty, so the content block uses the bitmap
            // preloaded in provideGlance.
            val cachedPath = WidgetImageLoader.downloadAndCacheImage(context, imageUrl, CACHE_PREFIX)
            if (cachedPath != null) {
                localImagePath = cachedPath
            }
        }
        
        // The timestamp changes on every call, which gives key() in provideContent a new value.
        // This write must finish before update() so the redraw sees the new state.
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            prefs.toMutablePreferences().apply {
                set(CALENDAR_UPDATE_TIMESTAMP_KEY, System.currentTimeMillis())
                set(CALENDAR_DATA_KEY, dataJson)
                set(CALENDAR_IMAGE_CACHE_KEY, localImagePath)
            }
        }
        update(context, glanceId)
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The application context is used because the provideContent lambda keeps reading config
        // long after this call returns.
        val appContext = context.applicationContext
        val appWidgetManager = GlanceAppWidgetManager(appContext)
        val appWidgetId = appWidgetManager.getAppWidgetId(id)
        val config = getCalendarWidgetConfig(appContext, appWidgetId)
        val data = loadCalendarWidgetDataFromPrefs(appContext)

        // Preload image for initial update
        val imageUrl = data?.let { widgetData ->
            val backgroundImageSource = BackgroundImageSource.fromValue(config.backgroundImageSource)
            when (backgroundImageSource) {
                BackgroundImageSource.CHARACTER_PROFILE -> {
                    widgetData.characterImageUrl?.takeIf { it.isNotEmpty() } ?: widgetData.homeBackgroundImageUrl
                }
                BackgroundImageSource.COUPLE_HOME_BACKGROUND -> {
                    widgetData.homeBackgroundImageUrl?.takeIf { it.isNotEmpty() } ?: widgetData.characterImageUrl
                }
            }
        }
        val initialBitmap = if (imageUrl != null && imageUrl.isNotEmpty()) {
            // The bitmap is fetched once before composition and serves as the fallback whenever no
            // usable cached file path is stored.
            WidgetImageLoader.loadImageFromUrl(appContext, imageUrl, CACHE_PREFIX)
        } else {
            null
        }

        provideContent {
            val prefs = currentState<Preferences>()
            // Stays 0L until the first forceUpdate writes a timestamp.
            val currentTimestamp = prefs[CALENDAR_UPDATE_TIMESTAMP_KEY] ?: 0L
            val serializedData = prefs[CALENDAR_DATA_KEY]
            val cachedImagePath = prefs[CALENDAR_IMAGE_CACHE_KEY]
            // Config is re-read on every composition, so configuration changes show up on the next
            // redraw.
            val currentConfig = getCalendarWidgetConfig(appContext, appWidgetId)
            // Before any forceUpdate this falls back to the data read once when provideGlance
            // started. An empty stored JSON (forceUpdate found no data) gives no data.
            val updatedData = if (serializedData != null) {
                CalendarWidgetData.fromJson(serializedData)
            } else {
                data
            }

            // Load bitmap from cache
            val bitmap = if (cachedImagePath != null && cachedImagePath.isNotEmpty()) {
                val cacheFile = File(cachedImagePath)
                // If the cached file was deleted, the preloaded bitmap is used instead of a
                // missing file.
                if (cacheFile.exists()) {
                    BitmapFactory.decodeFile(cachedImagePath)
                } else {
                    initialBitmap
                }
            } else {
                initialBitmap
            }

            // A changed timestamp makes Compose discard the remembered state of this subtree and
            // rebuild it from the new data.
            androidx.compose.runtime.key(currentTimestamp) {
                CalendarWidgetContent(updatedData, currentConfig, bitmap)
            }
        }
    }

    /**
     * Reads the "calendar_widget_data" entry. A missing entry passes null to fromJson.
     */
    private fun loadCalendarWidgetDataFromPrefs(context: Context): CalendarWidgetData? {
        val prefs = context.getSharedPreferences(
            "ReelsoWidgetPrefs",
            Context.MODE_PRIVATE,
        )
        val jsonString = prefs.getString("calendar_widget_data", null)

        return CalendarWidgetData.fromJson(jsonString)
    }
}

/**
 * These keys live in each widget's own Glance state, separate from the shared "ReelsoWidgetPrefs"
 * file.
 */
internal val CALENDAR_UPDATE_TIMESTAMP_KEY = longPreferencesKey("calendar_update_timestamp")

// Calendar widget specific keys
internal val CALENDAR_DATA_KEY = stringPreferencesKey("calendar_data")

/**
 * Holds a local file path, or an empty string when nothing was cached.
 */
internal val CALENDAR_IMAGE_CACHE_KEY = stringPreferencesKey("calendar_image_cache")
