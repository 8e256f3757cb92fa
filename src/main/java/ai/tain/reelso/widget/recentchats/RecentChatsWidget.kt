/*
 * Renders a home-screen widget of recent chat characters and keeps its Glance state in step with
 * data the app stores in SharedPreferences. forceUpdate reads that data, writes it as JSON
 * together with cached image paths and a fresh timestamp into the widget's Preferences state, and
 * then asks Glance to redraw. provideGlance first reads the same SharedPreferences data and loads
 * bitmaps directly, as a fallback for a widget whose state is still empty. Its composition then
 * prefers the state written by forceUpdate, rebuilds images from the cached files and passes
 * everything to RecentChatsWidgetContent.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.common.UpdatableGlanceWidget
import ai.tain.reelso.widget.common.WidgetImageLoader
import ai.tain.reelso.widget.recentchats.config.getRecentChatsWidgetConfig
import ai.tain.reelso.widget.recentchats.models.RecentChatsWidgetData
import ai.tain.reelso.widget.recentchats.ui.RecentChatsWidgetContent
import ai.tain.reelso.widget.common.NameDisplayOption
import ai.tain.reelso.widget.common.RecentChatsTheme

import android.content.Context

import androidx.compose.runtime.key
import androidx.glance.GlanceId
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recent Chats Widget (GlanceAppWidget)
 *
 * Displays the characters of the user's recent chats.
 */
class RecentChatsWidget : GlanceAppWidget(), UpdatableGlanceWidget {

    companion object {
        const val MEDIUM_WIDTH_THRESHOLD = 290f
        private const val TAG = "RecentChatsWidget"
        /**
         * Passed as the size argument to both the download-and-cache path and the direct-load
         * path, so images from either path are requested at the same size.
         */
        private const val CIRCLE_IMAGE_SIZE = 100
        /**
         * Used by both loader calls so that cached files and directly loaded images share one
         * cache prefix.
         */
        private const val CACHE_PREFIX = "recent_chats"
    }

    /**
     * With Exact, Glance composes the content for the widget's exact current size instead of a
     * fixed set of sizes.
     */
    override val sizeMode = SizeMode.Exact
    /**
     * The state lives per glanceId in a Preferences DataStore, which is what
     * currentState<Preferences>() reads inside provideContent.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun forceUpdate(context: Context, glanceId: GlanceId) {
        android.util.Log.d(TAG, "forceUpdate called for glanceId: $glanceId")

        // Read data from SharedPreferences
        val recentChatsData = getRecentChatsDataFromPrefs(context)
        val dataJson = recentChatsData?.let { data ->
            // Serialize the data to JSON for cache
            val json = JSONObject().apply {
                val arr = JSONArray()
                data.characters.forEach { character ->
                    arr.put(JSONObject().apply {
                        put("threadId", character.threadId)
                        put("chatbotId", character.chatbotId)
                        put("name", character.name)
                        put("chatRoomName", character.chatRoomName ?: "")
                        put("imageUrl", character.imageUrl ?: "")
                        put("relationLabel", character.relationLabel)
                    })
                }
                put("characters", arr)
            }
            json.toString()
        } ?: ""

        android.util.Log.d(TAG, "Data to save: ${recentChatsData?.characters?.size ?: 0} characters")

        // Download and cache images for characters
        val imageCacheJson = JSONObject()
        // Only the first five characters get an image. Characters after that, and any whose
        // download returns null, get no entry in the cache map.
        recentChatsData?.characters?.take(5)?.forEach { character ->
            val imageUrl = character.imageUrl
            if (!imageUrl.isNullOrEmpty()) {
                val path = WidgetImageLoader.downloadAndCacheImage(
                    context, imageUrl, CACHE_PREFIX, CIRCLE_IMAGE_SIZE, circularCrop = true
                )
                if (path != null) {
                    // Keyed by threadId, the same key the render map uses. If two characters share
                    // a threadId, the later path overwrites the earlier one.
                    imageCacheJson.put(character.threadId, path)
                    android.util.Log.d(TAG, "Cached image for ${character.name}: $path")
                }
            }
        }

        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            prefs.toMutablePreferences().apply {
                // A new value on every call, so the key(timestamp) block in provideContent is
                // rebuilt even when the data and paths are unchanged.
                this[RECENT_CHATS_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis()
                // Empty when no data is stored, which provideContent shows as no data. Only a
                // widget that no forceUpdate has reached yet falls back to the data read at the
                // start of provideGlance.
                this[RECENT_CHATS_DATA_KEY] = dataJson
                this[RECENT_CHATS_IMAGE_CACHE_KEY] = imageCacheJson.toString()
            }
        }

        android.util.Log.d(TAG, "Calling update...")
        // Runs after the state write completes, so the running session recomposes against the
        // values just stored.
        update(context, glanceId)
        android.util.Log.d(TAG, "Update completed")
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appContext = context.applicationContext
        val appWidgetManager = GlanceAppWidgetManager(appContext)
        // The numeric widget id selects this widget's own theme and name settings in
        // getRecentChatsWidgetConfig.
        val widgetId = appWidgetManager.getAppWidgetId(id)
        android.util.Log.d(TAG, "provideGlance: widgetId=$widgetId")

        // Read data from SharedPreferences for initial render (fallback)
        val initialRecentChatsData = getRecentChatsDataFromPrefs(appContext)

        // Load images directly for initial render fallback (in case cache is empty)
        val initialCharacterImages = mutableMapOf<String, android.graphics.Bitmap?>()
        // Runs once per provideGlance, before composition starts, so the network or cache work is
        // not repeated on each recomposition.
        initialRecentChatsData?.characters?.take(5)?.forEach { character ->
            val imageUrl = character.imageUrl
            if (!imageUrl.isNullOrEmpty()) {
                val bitmap = WidgetImageLoader.loadImageFromUrl(
                    appContext, imageUrl, CACHE_PREFIX, CIRCLE_IMAGE_SIZE, circularCrop = true
                )
                initialCharacterImages[character.threadId] = bitmap
            }
        }

        provideContent {
            // Observe state changes from forceUpdate()
            val prefs = currentState<Preferences>()
            val timestamp = prefs[RECENT_CHATS_UPDATE_TIMESTAMP_KEY] ?: 0L
            val dataJson = prefs[RECENT_CHATS_DATA_KEY]
            val imageCacheJson = prefs[RECENT_CHATS_IMAGE_CACHE_KEY] ?: ""

            android.util.Log.d(TAG, "provideContent: timestamp=$timestamp, hasData=${!dataJson.isNullOrEmpty()}")

            // Read on each composition, so a changed theme or name option shows after the next
            // recomposition, such as the one forceUpdate triggers.
            val displayConfig = getRecentChatsWidgetConfig(appContext, widgetId)
            val theme = RecentChatsTheme.fromValue(displayConfig.theme)
            val nameDisplay = NameDisplayOption.fromValue(displayConfig.nameDisplay)

            // Use the data from state once forceUpdate has written it, otherwise use initial data
            val recentChatsData = if (dataJson != null) {
                RecentChatsWidgetData.fromJson(dataJson)
            } else {
                initialRecentChatsData
            }

            // Load images from cache paths
            val characterImages = if (imageCacheJson.isNotEmpty()) {
                loadImagesFromCache(imageCacheJson)
            } else {
                initialCharacterImages
            }

            android.util.Log.d(TAG, "Rendering widget: theme=${theme.value}, nameDisplay=${nameDisplay.value}, characters=${recentChatsData?.characters?.size ?: 0}")

            // Keyed by timestamp so content is recomposed after each forced update
            key(timestamp) {
                RecentChatsWidgetContent(
                    data = recentChatsData,
                    theme = theme,
                    characterImages = characterImages,
                    nameDisplay = nameDisplay
                )
            }
        }
    }

    /**
     * Load images from cache JSON mapping threadId -> file path
     */
    internal fun loadImagesFromCache(cacheJson: String): Map<String, android.graphics.Bitmap?> {
        val images = mutableMapOf<String, android.graphics.Bitmap?>()
        try {
            val json = JSONObject(cacheJson)
            // Each key is a threadId written by forceUpdate, and its value is the file path of
            // that character's cached image.
            json.keys().forEach { threadId ->
                val path = json.optString(threadId)
                // Entries whose file has since been removed are skipped, so that character simply
                // renders with no image. decodeFile returns null for an unreadable file, which the
                // map allows.
                if (path.isNotEmpty() && File(path).exists()) {
                    images[threadId] = android.graphics.BitmapFactory.decodeFile(path)
                }
            }
        } catch (e: Exception) {
            // A parse failure keeps whatever was decoded before it. Malformed JSON, for example,
            // returns an empty map instead of throwing into composition.
            android.util.Log.e(TAG, "Failed to load images from cache", e)
        }
        return images
    }

    /**
     * Read Recent Chats data from SharedPreferences
     */
    private fun getRecentChatsDataFromPrefs(context: Context): RecentChatsWidgetData? {
        // Both forceUpdate and provideGlance read this same file and key. A missing key gives
        // null, which is passed on to fromJson.
        val prefs = context.applicationContext.getSharedPreferences("ReelsoWidgetPrefs", Context.MODE_PRIVATE)
        val dataJson = prefs.getString("recent_chats_widget_data", null)
        return RecentChatsWidgetData.fromJson(dataJson)
    }
}

// Preference keys for storing chat data
private val RECENT_CHATS_UPDATE_TIMESTAMP_KEY = longPreferencesKey("recent_chats_update_timestamp")
/**
 * Holds the serialized character list. A null chatRoomName or imageUrl is stored as an empty
 * string.
 */
private val RECENT_CHATS_DATA_KEY = stringPreferencesKey("recent_chats_data")
/**
 * Holds a JSON object that maps each threadId to its cached image file path.
 */
private val RECENT_CHATS_IMAGE_CACHE_KEY = stringPreferencesKey("recent_chats_image_cache")
