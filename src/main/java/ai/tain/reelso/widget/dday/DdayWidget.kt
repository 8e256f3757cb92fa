/*
 * Renders a home-screen widget that counts days from an anniversary, merging each widget's saved
 * config with the latest app-synced JSON held in SharedPreferences. forceUpdate resolves the
 * display values, downloads the background image, and writes a timestamp, a config JSON string and
 * the image cache path into the widget's Glance Preferences state before calling update.
 * provideGlance reads that state inside provideContent. It prefers the cached image file and the
 * state JSON, and falls back to a bitmap it loaded up front and to the SharedPreferences config.
 * The three keys declared at the bottom are the contract between the writer and the reader.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.widget.common.BackgroundImageSource
import ai.tain.reelso.widget.common.BackgroundOpacity
import ai.tain.reelso.widget.common.UpdatableGlanceWidget
import ai.tain.reelso.widget.common.WidgetImageLoader
import ai.tain.reelso.widget.dday.config.getDdayWidgetConfig
import ai.tain.reelso.widget.dday.models.DateDisplayFormat
import ai.tain.reelso.widget.dday.models.DayCountFormat
import ai.tain.reelso.widget.dday.models.DdayData
import ai.tain.reelso.widget.dday.ui.DdayWidgetContent

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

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

import org.json.JSONObject

import java.io.File

/**
 * 기념일 위젯
 * 첫 만남/사귄 날부터 며칠째인지 표시하는 위젯
 */
class DdayWidget : GlanceAppWidget(), UpdatableGlanceWidget {

    override val sizeMode = SizeMode.Single
    /**
     * Preferences-based state is what lets provideContent call currentState<Preferences>(), and
     * forceUpdate passes this same definition to updateAppWidgetState, so both sides see one
     * store.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    companion object {
        private const val TAG = "DdayWidget"
        /**
         * Passed on every WidgetImageLoader call in this class, so the download in forceUpdate and
         * the load in provideGlance use the same value.
         */
        private const val CACHE_PREFIX = "dday"
    }

    /**
     * 실제 업데이트를 강제 수행
     */
    override suspend fun forceUpdate(context: Context, glanceId: GlanceId) {
        val appWidgetManager = GlanceAppWidgetManager(context)
        // The numeric app widget id is the lookup key for this widget instance's saved config.
        val widgetId = appWidgetManager.getAppWidgetId(glanceId)

        Log.d(TAG, "forceUpdate called for glanceId: $glanceId, widgetId: $widgetId")

        val widgetConfig = getDdayWidgetConfig(context, widgetId)

        // synced data에서 최신 정보 로드
        val syncedData = loadLatestSyncedData(context)

        // When synced data exists, its URL always wins, even if it is empty. An empty string
        // becomes null and the config URL is not consulted. Config URLs are used only when no
        // synced data could be loaded.
        val characterImageUrl = if (syncedData != null) {
            syncedData.optString("characterImageUrl", "").takeIf { it.isNotEmpty() }
        } else {
            widgetConfig?.characterImageUrl
        }
        val homeBackgroundImageUrl = if (syncedData != null) {
            syncedData.optString("homeBackgroundImageUrl", "").takeIf { it.isNotEmpty() }
        } else {
            widgetConfig?.homeBackgroundImageUrl
        }

        // threadId가 설정과 다르면 동기화된 데이터의 기념일 사용
        val syncedThreadId = syncedData?.optString("threadId", "") ?: ""
        val configThreadId = widgetConfig?.threadId ?: ""
        // The synced anniversary replaces the configured one only when both thread ids are
        // non-empty and differ. For example, synced "t2" against config "t1" searches synced
        // anniversaries, while a missing id on either side keeps the config label and date.
        val (anniversaryLabel, anniversaryDate) =
            if (syncedThreadId.isNotEmpty() && configThreadId.isNotEmpty() &&
                syncedThreadId != configThreadId && syncedData != null
            ) {
                // org.json optString returns "" for a missing key, so the config fallback applies
                // only when no anniversary object is found at all, not when a found one lacks
                // label or date.
                val anniversary = findAnniversaryFromSyncedData(syncedData, "FIRST_MEET")
                Pair(
                    anniversary?.optString("label") ?: widgetConfig?.anniversaryLabel ?: "",
                    anniversary?.optString("date") ?: widgetConfig?.anniversaryDate ?: ""
                )
            } else {
                Pair(widgetConfig?.anniversaryLabel ?: "", widgetConfig?.anniversaryDate ?: "")
            }

        // A non-empty synced name wins, then the config name, then "".
        val characterName = syncedData?.optString("characterName", "")?.takeIf { it.isNotEmpty() }
            ?: widgetConfig?.characterName ?: ""

        // 설정값 JSON으로 직렬화
        val configJson = if (widgetConfig != null) {
            // WidgetConfig의 데이터를 JSON으로 변환 (syncedData가 있으면 최신 정보 사용)
            JSONObject().apply {
                put("characterName", characterName)
                put("characterImageUrl", characterImageUrl ?: "")
                put("homeBackgroundImageUrl", homeBackgroundImageUrl ?: "")
                put("anniversaryLabel", anniversaryLabel)
                put("anniversaryDate", anniversaryDate)
                // optString without a default yields "" rather than null when the key is absent,
                // so widgetConfig.threadId (and chatbotId below) is used only when syncedData
                // itself is null.
                put("threadId", syncedData?.optString("threadId") ?: widgetConfig.threadId)
                put("chatbotId", syncedData?.optString("chatbotId") ?: widgetConfig.chatbotId)
                // The display settings (count format, date format, opacity, image source) always
                // come from the per-widget config, never from synced data.
                put("dayCountFormat", widgetConfig.dayCountFormat)
                put("dateDisplayFormat", widgetConfig.dateDisplayFormat)
                put("backgroundOpacity", widgetConfig.backgroundOpacity)
                put("backgroundImageSource", widgetConfig.backgroundImageSource)
            }.toString()
        } else ""

        Log.d(TAG, "Config JSON for state: $configJson")

        // 배경 이미지 소스에 따라 표시할 이미지 선택
        val imageUrl = if (widgetConfig != null) {
            // COUPLE_HOME_BACKGROUND falls back to the character image when the home background
            // URL is null or empty. CHARACTER_PROFILE never uses the home background.
            when (BackgroundImageSource.fromValue(widgetConfig.backgroundImageSource)) {
                BackgroundImageSource.CHARACTER_PROFILE -> characterImageUrl
                BackgroundImageSource.COUPLE_HOME_BACKGROUND ->
                    if (!homeBackgroundImageUrl.isNullOrEmpty()) homeBackgroundImageUrl else characterImageUrl
            }
        } else null

        // 이미지 다운로드 및 캐시 경로 저장
        val cachePath = if (!imageUrl.isNullOrEmpty()) {
            Log.d(TAG, "Downloading image: $imageUrl")
            // A failed download stores "" as the cache path, which makes provideContent use the
            // bitmap preloaded in provideGlance.
            val path = WidgetImageLoader.downloadAndCacheImage(
                context,
                imageUrl,
                CACHE_PREFIX
            )
            if (path != null) {
                Log.d(TAG, "Image cached at: $path")
            }
            path ?: ""
        } else ""

        // State 업데이트 (타임스탬프 + JSON + 이미지 캐시 경로)
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            prefs.toMutablePreferences().apply {
                set(UPDATE_TIMESTAMP_KEY, System.currentTimeMillis())
                set(CONFIG_JSON_KEY, configJson)
                set(IMAGE_CACHE_PATH_KEY, cachePath)
            }
        }

        // Glance 업데이트
        Log.d(TAG, "Calling update...")
        // Called only after the state write completes, so the recomposed content reads the new
        // timestamp, JSON and path.
        update(context, glanceId)
        Log.d(TAG, "update completed")
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The application context is used for every lookup and load below.
        val applicationContext = context.applicationContext

        val appWidgetManager = GlanceAppWidgetManager(applicationContext)
        val widgetId = appWidgetManager.getAppWidgetId(id)

        Log.d(TAG, "provideGlance: widgetId=$widgetId")

        val widgetConfig = getDdayWidgetConfig(applicationContext, widgetId)
        val syncedData = loadLatestSyncedData(applicationContext)

        Log.d(TAG, "widgetConfig from SharedPrefs: ${widgetConfig?.characterName ?: "null"}")

        // This repeats the URL and image-source selection in forceUpdate, so both must change
        // together or the fallback image can differ from the cached one.
        val characterImageUrl = if (syncedData != null) {
            syncedData.optString("characterImageUrl", "").takeIf { it.isNotEmpty() }
        } else {
            widgetConfig?.characterImageUrl
        }
        val homeBackgroundImageUrl = if (syncedData != null) {
            syncedData.optString("homeBackgroundImageUrl", "").takeIf { it.isNotEmpty() }
        } else {
            widgetConfig?.homeBackgroundImageUrl
        }

        // 초기 이미지 로드 (fallback용)
        val imageUrl = if (widgetConfig != null) {
            when (BackgroundImageSource.fromValue(widgetConfig.backgroundImageSource)) {
                BackgroundImageSource.CHARACTER_PROFILE -> characterImageUrl
                BackgroundImageSource.COUPLE_HOME_BACKGROUND ->
                    if (!homeBackgroundImageUrl.isNullOrEmpty()) homeBackgroundImageUrl else characterImageUrl
            }
        } else null
        // Loaded once per provideGlance, before composition. It is shown whenever state has no
        // cache path or the cached file is gone.
        val initialBitmap = if (!imageUrl.isNullOrEmpty()) {
            Log.d(TAG, "Loading initial image from: $imageUrl")
            WidgetImageLoader.loadImageFromUrl(applicationContext, imageUrl, CACHE_PREFIX)
        } else {
            null
        }
        Log.d(TAG, "initialBitmap loaded: ${initialBitmap != null}")

        provideContent {
            // Reads the Preferences state written by forceUpdate. Before the first forceUpdate,
            // all three values take their defaults.
            val prefs = currentState<Preferences>()
            val configJson = prefs[CONFIG_JSON_KEY] ?: ""
            val imageCachePath = prefs[IMAGE_CACHE_PATH_KEY] ?: ""
            // The timestamp is only logged here. Writing a fresh one on each forceUpdate still
            // changes the stored state.
            val timestamp = prefs[UPDATE_TIMESTAMP_KEY] ?: 0L

            Log.d(TAG, "provideContent: timestamp=$timestamp, hasConfig=${configJson.isNotEmpty()}, imagePath=$imageCachePath")

            // 캐시된 이미지 경로에서 Bitmap 로드
            val bitmap = when {
                // If the file exists but BitmapFactory cannot decode it, decodeFile returns null,
                // and initialBitmap is not tried in that case.
                imageCachePath.isNotEmpty() -> {
                    val file = File(imageCachePath)
                    if (file.exists()) {
                        Log.d(TAG, "Loading image from cache: $imageCachePath")
                        BitmapFactory.decodeFile(imageCachePath)
                    } else {
                        Log.d(TAG, "Cache file not found, using initial bitmap")
                        initialBitmap
                    }
                }
                else -> initialBitmap
            }

            // JSON에서 설정값 파싱
            val ddayData = when {
                // State JSON takes priority. A parse failure yields null, and because the when has
                // already chosen this branch, it does not fall through to the SharedPreferences
                // config.
                configJson.isNotEmpty() -> {
                    try {
                        val json = JSONObject(configJson)
                        Log.d(TAG, "Using config from Glance state: ${json.optString("characterName")}")
                        // Both branches leave ddayType empty. The anniversary label and date go
                        // into ddayTypeLabel and ddayDate, and unknown format strings are handled
                        // by each fromValue.
                        DdayData(
                            characterName = json.optString("characterName", ""),
                            characterImageUrl = json.optString("characterImageUrl", "").takeIf { it.isNotEmpty() },
                            ddayType = "",
                            ddayTypeLabel = json.optString("anniversaryLabel", ""),
                            ddayDate = json.optString("anniversaryDate", ""),
                            threadId = json.optString("threadId", ""),
                            chatbotId = json.optString("chatbotId", ""),
                            dayCountFormat = DayCountFormat.fromValue(json.optString("dayCountFormat", "")),
                            dateDisplayFormat = DateDisplayFormat.fromValue(json.optString("dateDisplayFormat", "")),
                            backgroundOpacity = BackgroundOpacity.fromValue(json.optString("backgroundOpacity", ""))
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse config JSON", e)
                        null
                    }
                }
                // Reached only when no state JSON has been written yet. A config with an empty
                // characterName counts as no config.
                widgetConfig != null && widgetConfig.characterName.isNotEmpty() -> {
                    Log.d(TAG, "Using config from SharedPrefs: ${widgetConfig.characterName}")
                    DdayData(
                        characterName = widgetConfig.characterName,
                        characterImageUrl = widgetConfig.characterImageUrl,
                        ddayType = "",
                        ddayTypeLabel = widgetConfig.anniversaryLabel,
                        ddayDate = widgetConfig.anniversaryDate,
                        threadId = widgetConfig.threadId,
                        chatbotId = widgetConfig.chatbotId,
                        dayCountFormat = DayCountFormat.fromValue(widgetConfig.dayCountFormat),
                        dateDisplayFormat = DateDisplayFormat.fromValue(widgetConfig.dateDisplayFormat),
                        backgroundOpacity = BackgroundOpacity.fromValue(widgetConfig.backgroundOpacity)
                    )
                }
                else -> {
                    Log.d(TAG, "No config yet, showing empty state")
                    null
                }
            }

            // ddayData is null when neither source produced usable config.
            DdayWidgetContent(data = ddayData, bitmap = bitmap)
        }
    }

    /**
     * 동기화된 최신 데이터 로드
     * SharedPreferences에서 저장된 위젯 데이터를 읽어옴
     */
    private fun loadLatestSyncedData(context: Context): JSONObject? {
        // Any missing or unparsable payload returns null, which sends every caller back to the
        // per-widget config values.
        val prefs = context.getSharedPreferences("ReelsoWidgetPrefs", Context.MODE_PRIVATE)
        val dataJson = prefs.getString("dday_widget_data", null) ?: return null

        return try {
            JSONObject(dataJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse synced data", e)
            null
        }
    }

    /**
     * 동기화된 데이터에서 지정한 타입의 기념일 검색
     * 없으면 첫 번째 기념일 반환
     */
    private fun findAnniversaryFromSyncedData(syncedData: JSONObject, defaultType: String): JSONObject? {
        // A missing or empty "anniversaries" array yields null. Otherwise the first entry whose
        // type matches is returned, or else entry 0, which is null if that entry is not an object.
        val anniversaries = syncedData.optJSONArray("anniversaries") ?: return null
        if (anniversaries.length() == 0) return null

        for (i in 0 until anniversaries.length()) {
            val anniversary = anniversaries.optJSONObject(i)
            if (anniversary?.optString("type") == defaultType) {
                return anniversary
            }
        }
        return anniversaries.optJSONObject(0)
    }

}

// DataStore 키
internal val UPDATE_TIMESTAMP_KEY = longPreferencesKey("update_timestamp")
/**
 * These keys are written in forceUpdate and read in provideContent, so renaming either side makes
 * the widget fall back to its defaults.
 */
internal val CONFIG_JSON_KEY = stringPreferencesKey("config_json")
internal val IMAGE_CACHE_PATH_KEY = stringPreferencesKey("image_cache_path")
