/*
 * Bridges React Native to the app's Glance home-screen widgets: it stores one JSON string per
 * widget kind in a private SharedPreferences file and then asks each placed widget of that kind to
 * refresh. A save call copies known fields from the incoming ReadableMap into a JSONObject, writes
 * it under the kind's key and then launches a background refresh. A get call parses that string
 * back into a WritableMap for JS, and a clear call removes the key and refreshes. Every bridge
 * method settles its Promise with {success: true}, the stored data or null, or a rejection with
 * code "ERROR".
 */
package ai.tain.reelso.widget

import ai.tain.reelso.widget.calendar.CalendarWidget
import ai.tain.reelso.widget.common.UpdatableGlanceWidget
import ai.tain.reelso.widget.dday.DdayWidget
import ai.tain.reelso.widget.recentchats.RecentChatsWidget

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 위젯 데이터를 관리하는 React Native 모듈
 * 앱에서 위젯으로 데이터를 전송하고 위젯을 업데이트하는 기능 제공
 *
 * TODO: [다중 위젯 확장] - 새 위젯 추가 시 저장/조회/삭제 메서드 패턴 따라 추가
 * - save{Name}WidgetData() / get{Name}WidgetData() / clear{Name}WidgetData()
 * - reloadWidget(kind) 의 when 문에 추가
 */
class WidgetModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS finds this module in NativeModules by this exact string, so renaming it breaks every JS
     * call site.
     */
    override fun getName(): String = "WidgetModule"

    companion object {
        /**
         * Each key in this file holds one JSON string per widget kind; renaming a file or key
         * leaves data written under the old name unreachable.
         */
        const val PREFS_NAME = "ReelsoWidgetPrefs"
        const val KEY_DDAY_DATA = "dday_widget_data"
        const val KEY_CALENDAR_DATA = "calendar_widget_data"
        const val KEY_RECENT_CHATS_DATA = "recent_chats_widget_data"
    }

    /**
     * getSharedPreferences hands back the same instance for a given name within a process, so
     * fetching it on every access costs little and all methods share one in-memory copy.
     */
    private fun getPrefs(): SharedPreferences {
        return reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ========== D-Day 위젯 메서드 ==========

    /**
     * D-Day 위젯 데이터를 저장하고 위젯을 업데이트합니다.
     */
    @ReactMethod
    fun saveDdayWidgetData(data: ReadableMap, promise: Promise) {
        // An exception thrown while reading the map, building JSON or editing prefs is caught and
        // becomes a rejection; a failure before the edit leaves the previously stored string
        // unchanged.
        try {
            // anniversaries 배열 변환
            val anniversaries = data.getArray("anniversaries")
            val anniversariesArray = JSONArray()

            // When "anniversaries" is absent the loop is skipped and an empty JSON array is
            // stored, so getDdayWidgetData later returns an empty list, not a missing field.
            anniversaries?.let {
                for (i in 0 until it.size()) {
                    // A null item makes every getString below null, and org.json's put with a null
                    // value leaves the key out. For example, a null label is not stored at all and
                    // reads back as "".
                    val item = it.getMap(i)
                    val anniversaryObj = JSONObject().apply {
                        put("id", item?.getString("id"))
                        put("type", item?.getString("type"))
                        put("label", item?.getString("label"))
                        put("date", item?.getString("date"))
                    }
                    anniversariesArray.put(anniversaryObj)
                }
            }

            // 전체 데이터 객체 생성
            val jsonObject = JSONObject().apply {
                put("threadId", data.getString("threadId"))
                put("chatbotId", data.getString("chatbotId"))
                put("characterName", data.getString("characterName"))
                // The ?: "" fallback keeps these two keys present as empty strings, while null
                // threadId, chatbotId or characterName are simply left out of the object.
                put("characterImageUrl", data.getString("characterImageUrl") ?: "")
                put("homeBackgroundImageUrl", data.getString("homeBackgroundImageUrl") ?: "")
                put("anniversaries", anniversariesArray)
                put("updatedAt", data.getString("updatedAt"))
            }

            // apply() updates the in-memory map before returning and writes to disk in the
            // background, so a read of this file in the same process after this step already sees
            // the new string, before the refresh below starts.
            getPrefs().edit()
                .putString(KEY_DDAY_DATA, jsonObject.toString())
                .apply()

            // D-Day 위젯 즉시 업데이트
            updateDdayWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            // Resolves as soon as the refresh has been launched, so success means the data was
            // stored, not that any widget has redrawn yet.
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * 저장된 D-Day 위젯 데이터를 반환합니다.
     */
    @ReactMethod
    fun getDdayWidgetData(promise: Promise) {
        try {
            // A null default separates "never saved or cleared" from stored data, and JS then
            // receives null, not an empty map.
            val jsonString = getPrefs().getString(KEY_DDAY_DATA, null)
            if (jsonString == null) {
                promise.resolve(null)
                return
            }

            // A stored string that is not valid JSON makes the JSONObject constructor throw, which
            // turns into a rejection.
            val jsonObject = JSONObject(jsonString)
            val anniversariesArray = jsonObject.optJSONArray("anniversaries")
            val anniversariesList = Arguments.createArray()

            anniversariesArray?.let {
                for (i in 0 until it.length()) {
                    // getJSONObject throws if an element is not an object, and that rejects the
                    // whole read instead of skipping the element.
                    val item = it.getJSONObject(i)
                    val anniversaryMap = Arguments.createMap().apply {
                        // optString returns "" for a missing key, so fields dropped at save time
                        // because they were null come back as empty strings, never null.
                        putString("id", item.optString("id"))
                        putString("type", item.optString("type"))
                        putString("label", item.optString("label"))
                        putString("date", item.optString("date"))
                    }
                    anniversariesList.pushMap(anniversaryMap)
                }
            }

            val result = Arguments.createMap().apply {
                putString("threadId", jsonObject.optString("threadId"))
                putString("chatbotId", jsonObject.optString("chatbotId"))
                putString("characterName", jsonObject.optString("characterName"))
                putString("characterImageUrl", jsonObject.optString("characterImageUrl"))
                putString("homeBackgroundImageUrl", jsonObject.optString("homeBackgroundImageUrl"))
                putArray("anniversaries", anniversariesList)
                putString("updatedAt", jsonObject.optString("updatedAt"))
            }

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * D-Day 위젯 데이터를 삭제합니다.
     */
    @ReactMethod
    fun clearDdayWidgetData(promise: Promise) {
        try {
            // The key is removed before the refresh is launched, so widgets redraw without the
            // D-Day data.
            getPrefs().edit().remove(KEY_DDAY_DATA).apply()
            updateDdayWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // ========== 최근 채팅 위젯 메서드 ==========

    /**
     * 최근 채팅 위젯 데이터를 저장하고 위젯을 업데이트합니다.
     */
    @ReactMethod
    fun saveRecentChatsWidgetData(data: ReadableMap, promise: Promise) {
        try {
            val characters = data.getArray("characters")
            val charactersArray = JSONArray()

            characters?.let {
                for (i in 0 until it.size()) {
                    val item = it.getMap(i)
                    val characterObj = JSONObject().apply {
                        put("threadId", item?.getString("threadId"))
                        put("chatbotId", item?.getString("chatbotId"))
                        put("name", item?.getString("name"))
                        // Only chatRoomName gets an empty-string fallback; a null threadId,
                        // chatbotId, name, imageUrl or relationLabel is left out and later reads
                        // back as "".
                        put("chatRoomName", item?.getString("chatRoomName") ?: "")
                        put("imageUrl", item?.getString("imageUrl"))
                        put("relationLabel", item?.getString("relationLabel"))
                    }
                    charactersArray.put(characterObj)
                }
            }

            val jsonObject = JSONObject().apply {
                put("characters", charactersArray)
                put("updatedAt", data.getString("updatedAt"))
            }

            getPrefs().edit()
                .putString(KEY_RECENT_CHATS_DATA, jsonObject.toString())
                .apply()

            // Runs after the edit so the refresh sees the new characters list, and any refresh
            // failure is logged rather than rejecting this promise.
            updateRecentChatsWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Returns null when nothing is stored; otherwise each character's six fields come back as
     * strings, with missing ones as "".
     */
    @ReactMethod
    fun getRecentChatsWidgetData(promise: Promise) {
        try {
            val jsonString = getPrefs().getString(KEY_RECENT_CHATS_DATA, null)
            if (jsonString == null) {
                promise.resolve(null)
                return
            }

            val jsonObject = JSONObject(jsonString)
            val charactersArray = jsonObject.optJSONArray("characters")
            val charactersList = Arguments.createArray()

            charactersArray?.let {
                for (i in 0 until it.length()) {
                    val item = it.getJSONObject(i)
                    val characterMap = Arguments.createMap().apply {
                        putString("threadId", item.optString("threadId"))
                        putString("chatbotId", item.optString("chatbotId"))
                        putString("name", item.optString("name"))
                        putString("chatRoomName", item.optString("chatRoomName"))
                        putString("imageUrl", item.optString("imageUrl"))
                        putString("relationLabel", item.optString("relationLabel"))
                    }
                    charactersList.pushMap(characterMap)
                }
            }

            val result = Arguments.createMap().apply {
                putArray("characters", charactersList)
                putString("updatedAt", jsonObject.optString("updatedAt"))
            }

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Removes the stored list and refreshes the recent-chats widgets, resolving success even if no
     * such widget is placed.
     */
    @ReactMethod
    fun clearRecentChatsWidgetData(promise: Promise) {
        try {
            getPrefs().edit().remove(KEY_RECENT_CHATS_DATA).apply()
            updateRecentChatsWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // ========== 캘린더 위젯 메서드 ==========

    /**
     * 캘린더 위젯 데이터를 저장하고 위젯을 업데이트합니다.
     */
    @ReactMethod
    fun saveCalendarWidgetData(data: ReadableMap, promise: Promise) {
        try {
            // events 배열 변환
            val events = data.getArray("events")
            val eventsArray = JSONArray()

            events?.let {
                for (i in 0 until it.size()) {
                    val item = it.getMap(i)
                    val eventObj = JSONObject().apply {
                        put("id", item?.getString("id"))
                        put("title", item?.getString("title"))
                        put("date", item?.getString("date"))
                        put("type", item?.getString("type"))
                    }
                    eventsArray.put(eventObj)
                }
            }

            // 전체 데이터 객체 생성
            val jsonObject = JSONObject().apply {
                put("characterName", data.getString("characterName"))
                // Unlike the D-Day save, characterImageUrl has no fallback here, so a null value
                // leaves the key out instead of storing "".
                put("characterImageUrl", data.getString("characterImageUrl"))
                put("homeBackgroundImageUrl", data.getString("homeBackgroundImageUrl") ?: "")
                put("events", eventsArray)
                put("updatedAt", data.getString("updatedAt"))
                // Key order inside the JSONObject does not matter, because the get method looks
                // each field up by name.
                put("threadId", data.getString("threadId"))
                put("chatbotId", data.getString("chatbotId"))
            }

            getPrefs().edit()
                .putString(KEY_CALENDAR_DATA, jsonObject.toString())
                .apply()

            // 캘린더 위젯 즉시 업데이트
            updateCalendarWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * 저장된 캘린더 위젯 데이터를 반환합니다.
     */
    @ReactMethod
    fun getCalendarWidgetData(promise: Promise) {
        try {
            val jsonString = getPrefs().getString(KEY_CALENDAR_DATA, null)
            if (jsonString == null) {
                promise.resolve(null)
                return
            }

            val jsonObject = JSONObject(jsonString)
            val eventsArray = jsonObject.optJSONArray("events")
            val eventsList = Arguments.createArray()

            eventsArray?.let {
                for (i in 0 until it.length()) {
                    val item = it.getJSONObject(i)
                    val eventMap = Arguments.createMap().apply {
                        putString("id", item.optString("id"))
                        putString("title", item.optString("title"))
                        putString("date", item.optString("date"))
                        putString("type", item.optString("type"))
                    }
                    eventsList.pushMap(eventMap)
                }
            }

            val result = Arguments.createMap().apply {
                putString("characterName", jsonObject.optString("characterName"))
                putString("characterImageUrl", jsonObject.optString("characterImageUrl"))
                putString("homeBackgroundImageUrl", jsonObject.optString("homeBackgroundImageUrl"))
                putArray("events", eventsList)
                putString("updatedAt", jsonObject.optString("updatedAt"))
                // The explicit "" default gives the same result as plain optString: a missing
                // threadId or chatbotId reads back as an empty string.
                putString("threadId", jsonObject.optString("threadId", ""))
                putString("chatbotId", jsonObject.optString("chatbotId", ""))
            }

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun clearCalendarWidgetData(promise: Promise) {
        try {
            getPrefs().edit().remove(KEY_CALENDAR_DATA).apply()
            updateCalendarWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // ========== 범용 위젯 메서드 ==========

    /**
     * 모든 위젯을 업데이트합니다.
     */
    @ReactMethod
    fun reloadAllWidgets(promise: Promise) {
        try {
            // Each call launches its own coroutine, so the three refreshes run concurrently and
            // the promise resolves before any of them finishes; only a failure while launching
            // them can reach the catch.
            updateDdayWidgets()
            updateCalendarWidgets()
            updateRecentChatsWidgets()

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * 특정 위젯을 업데이트합니다.
     * @param kind 위젯 종류 ("DdayWidget", "CalendarWidget" 또는 "RecentChatsWidget")
     */
    @ReactMethod
    fun reloadWidget(kind: String, promise: Promise) {
        try {
            // A kind outside these three strings matches no branch, yet the promise still resolves
            // with success and nothing is refreshed.
            when (kind) {
                "DdayWidget" -> updateDdayWidgets()
                "CalendarWidget" -> updateCalendarWidgets()
                "RecentChatsWidget" -> updateRecentChatsWidgets()
            }

            val result = Arguments.createMap().apply {
                putBoolean("success", true)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // ========== Helper Functions ==========

    /**
     * 제네릭 위젯 업데이트 함수
     * 주어진 위젯 인스턴스로 해당 종류의 모든 위젯을 백그라운드에서 갱신합니다.
     */
    private inline fun <reified T> updateWidgets(widget: T)
    where T : GlanceAppWidget, T : UpdatableGlanceWidget {
        // Each call builds a new scope that nothing keeps, so the job runs on the IO dispatcher
        // independently of this module and cannot be cancelled from here.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val glanceManager = GlanceAppWidgetManager(reactApplicationContext)
                // Reifying T lets T::class.java pick the widget class whose placed instances are
                // fetched; with none placed the list is empty and the loop does nothing.
                val glanceIds = glanceManager.getGlanceIds(T::class.java)

                glanceIds.forEach { glanceId ->
                    widget.forceUpdate(reactApplicationContext, glanceId)
                }
            } catch (e: Exception) {
                // Errors inside the coroutine can no longer reach the caller's Promise, so they
                // are only logged, tagged with the widget class's simple name.
                Log.e("WidgetModule", "Failed to update ${T::class.simpleName} widgets", e)
            }
        }
    }

    /**
     * D-Day 위젯들을 백그라운드에서 업데이트합니다.
     */
    private fun updateDdayWidgets() {
        // A new DdayWidget is created only to call forceUpdate on it; which placed widgets are
        // refreshed comes from its type in updateWidgets.
        updateWidgets(DdayWidget())
    }

    /**
     * 캘린더 위젯들을 백그라운드에서 업데이트합니다.
     */
    private fun updateCalendarWidgets() {
        // Same path as the D-Day refresh, with CalendarWidget as the type that selects placed
        // instances.
        updateWidgets(CalendarWidget())
    }

    /**
     * 최근 채팅 위젯들을 백그라운드에서 업데이트합니다.
     */
    private fun updateRecentChatsWidgets() {
        // Same path again, with RecentChatsWidget as the type that selects placed instances.
        updateWidgets(RecentChatsWidget())
    }
}
