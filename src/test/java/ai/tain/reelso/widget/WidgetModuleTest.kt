/*
 * Drives the JavaScript bridge module that stores widget data under Robolectric, then checks the
 * stored shape and what the placed widgets draw afterwards. Each test calls a module method
 * through js.await and reads either the resolved value or the error. It then places or settles
 * widgets on the launcher and compares their texts. Saves, reads and clears use the same shared
 * preferences the widgets read, so a save or clear followed by settle is expected to change what a
 * placed widget shows.
 */
package ai.tain.reelso.widget

import ai.tain.reelso.widget.calendar.CalendarWidgetReceiver
import ai.tain.reelso.widget.dday.DdayWidgetReceiver
import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import ai.tain.reelso.widget.dday.config.saveDdayWidgetConfig
import ai.tain.reelso.widget.recentchats.RecentChatsWidgetReceiver
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import launcher.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import reacthost.JavaScriptSide
import reacthost.ShadowArguments
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class WidgetModuleTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val launcher by lazy { Launcher(context) }
    private val js by lazy { JavaScriptSide(context) }
    /**
     * The module is looked up by the name "WidgetModule" and built lazily, so it exists only once
     * a test first uses it.
     */
    private val module by lazy { js.module<WidgetModule>("WidgetModule") }
    /**
     * Successful saves, clears and reloads are compared against this one-entry map.
     */
    private val success = JavaOnlyMap.of("success", true)
    /**
     * Dates in the data are built from today, so day counts and the upcoming checks do not drift
     * as the calendar moves on.
     */
    private val today = LocalDate.now()

    @Test
    fun ddayDataIsSavedReadClearedAndRedrawsTheWidget() {
        // Widget 61 first gets its own configured anniversary dated today. It shows "Ours" before
        // any data is synced and again after the data is cleared.
        saveDdayWidgetConfig(context, 61, DdayWidgetConfig("t1", "c1", "Mina", anniversaryId = "a1", anniversaryLabel = "Ours", anniversaryDate = today.toString()))
        launcher.place(DdayWidgetReceiver::class.java, 61)
        assertEquals("Ours", launcher.texts(61).first())

        // The anniversaries array holds a null between two entries. The stored array read below
        // keeps all three, and the null one reads back with an empty label.
        val data = JavaOnlyMap.of(
            "threadId", "t2", "chatbotId", "c2", "characterName", "Joon", "updatedAt", "2026-12-01",
            "anniversaries", JavaOnlyArray.of(
                JavaOnlyMap.of("id", "b1", "type", "ANNIVERSARY", "label", "Dating", "date", "2025-01-01"),
                null,
                JavaOnlyMap.of("id", "b2", "type", "FIRST_MEET", "label", "Met", "date", today.minusDays(9).toString()),
            ),
        )
        assertEquals(success, js.await { module.saveDdayWidgetData(data, it) }.value)
        val stored = js.await { module.getDdayWidgetData(it) }.value as ReadableMap
        // Fields that JavaScript left out, such as the two image URLs, read back as empty strings
        // rather than being absent.
        assertEquals(listOf("t2", "Joon", "", ""), listOf("threadId", "characterName", "characterImageUrl", "homeBackgroundImageUrl").map { stored.getString(it) })
        val anniversaries = stored.getArray("anniversaries")!!
        assertEquals(listOf("Dating", "", "Met"), (0 until anniversaries.size()).map { anniversaries.getMap(it)!!.getString("label") })
        // the placed widget now shows the synced character's first meeting
        launcher.settle()
        // The synced thread t2 differs from the config's thread, and its FIRST_MEET entry is
        // shown. That entry is dated nine days ago and reads D+10, so the start day counts as day
        // one.
        assertEquals(listOf("Met", "D+10"), launcher.texts(61).take(2))

        assertEquals(success, js.await { module.clearDdayWidgetData(it) }.value)
        // After clearing, the getter resolves null rather than an empty map.
        assertNull(js.await { module.getDdayWidgetData(it) }.value)
        launcher.settle()
        // With the synced data gone, the widget falls back to the anniversary saved in its own
        // config.
        assertEquals("Ours", launcher.texts(61).first())
    }

    @Test
    fun recentChatsDataIsSavedReadClearedAndRedrawsTheWidget() {
        val data = JavaOnlyMap.of(
            "updatedAt", "2026-12-01",
            "characters", JavaOnlyArray.of(
                JavaOnlyMap.of("threadId", "t1", "chatbotId", "c1", "name", "Mina", "relationLabel", "Lover"),
                JavaOnlyMap.of("threadId", "t2", "chatbotId", "c2", "name", "Joon", "chatRoomName", "Our room", "relationLabel", "Friend"),
            ),
        )
        assertEquals(success, js.await { module.saveRecentChatsWidgetData(data, it) }.value)
        // Mina's entry never had a chatRoomName, and it reads back as an empty string, as does
        // imageUrl.
        val characters = (js.await { module.getRecentChatsWidgetData(it) }.value as ReadableMap).getArray("characters")!!
        assertEquals(listOf("", "Our room"), (0 until 2).map { characters.getMap(it)!!.getString("chatRoomName") })
        assertEquals("", characters.getMap(0)!!.getString("imageUrl"))
        // placed while data is stored: cleared data must not fall back to what it first read
        launcher.place(RecentChatsWidgetReceiver::class.java, 62, widthDp = 320, heightDp = 200)
        // Each row is an initial, the name and the relation badge. Names show because widget 62
        // has no config that chooses room names.
        assertEquals(listOf("♥", "Recent chats", "M", "Mina", "Lover", "J", "Joon", "Friend"), launcher.texts(62))

        assertEquals(success, js.await { module.clearRecentChatsWidgetData(it) }.value)
        assertNull(js.await { module.getRecentChatsWidgetData(it) }.value)
        launcher.settle()
        // Index 1 is checked because index 0 is the header's heart symbol.
        assertEquals("No chats yet", launcher.texts(62)[1])
    }

    @Test
    fun calendarDataIsSavedReadClearedAndRedrawsTheWidget() {
        assertEquals(success, js.await { module.saveCalendarWidgetData(calendar("Dinner"), it) }.value)
        val stored = js.await { module.getCalendarWidgetData(it) }.value as ReadableMap
        // homeBackgroundImageUrl was never sent and reads back empty.
        assertEquals(listOf("Mina", "", "t1"), listOf("characterName", "homeBackgroundImageUrl", "threadId").map { stored.getString(it) })
        assertEquals("Dinner", stored.getArray("events")!!.getMap(0)!!.getString("title"))
        launcher.place(CalendarWidgetReceiver::class.java, 63, widthDp = 160, heightDp = 200)
        // The event is dated tomorrow, so it is upcoming and is the last text drawn in the small
        // layout.
        assertEquals("Dinner", launcher.texts(63).last())

        assertEquals(success, js.await { module.clearCalendarWidgetData(it) }.value)
        assertNull(js.await { module.getCalendarWidgetData(it) }.value)
        launcher.settle()
        assertEquals("No calendar yet", launcher.texts(63)[1])
    }

    @Test
    fun dataJavaScriptSendsWrongIsRejectedAndNothingStored() {
        // The anniversaries array holds a plain string where an object is expected.
        val data = JavaOnlyMap.of("threadId", "t1", "anniversaries", JavaOnlyArray.of("oops"))
        // The promise is rejected with code "ERROR" and a message. The getter below then shows
        // that none of the bad data was stored.
        val error = js.await { module.saveDdayWidgetData(data, it) }.error as ReadableMap
        assertEquals("ERROR", error.getString("code"))
        assertNotNull(error.getString("message"))
        assertNull(js.await { module.getDdayWidgetData(it) }.value)
    }

    @Test
    fun reloadRedrawsAllWidgetsOrOneKind() {
        launcher.place(CalendarWidgetReceiver::class.java, 64, widthDp = 160, heightDp = 200)
        launcher.place(RecentChatsWidgetReceiver::class.java, 65, widthDp = 320, heightDp = 200)
        // data written behind the widgets' back shows only once they are reloaded
        val prefs = context.getSharedPreferences(WidgetModule.PREFS_NAME, 0)
        prefs.edit()
            .putString(WidgetModule.KEY_CALENDAR_DATA, """{"characterName":"Mina","events":[{"title":"Trip","date":"$today"}]}""")
            .putString(WidgetModule.KEY_RECENT_CHATS_DATA, """{"characters":[{"threadId":"t9","name":"Hana"}]}""")
            .commit()

        // An unknown widget name still resolves success, but nothing is redrawn and the calendar
        // stays empty.
        assertEquals(success, js.await { module.reloadWidget("Unknown", it) }.value)
        launcher.settle()
        assertEquals("No calendar yet", launcher.texts(64)[1])

        // Only the calendar kind is redrawn. It now shows the event, while the recent chats widget
        // still shows its empty state.
        js.await { module.reloadWidget("CalendarWidget", it) }
        launcher.settle()
        assertEquals("Trip", launcher.texts(64).last())
        assertEquals("No chats yet", launcher.texts(65)[1])

        // Reloading all kinds brings Hana into the recent chats widget as well.
        assertEquals(success, js.await { module.reloadAllWidgets(it) }.value)
        launcher.settle()
        assertEquals("Hana", launcher.texts(65).last())
    }

    /**
     * Builds calendar data with one event dated tomorrow, so it counts as upcoming whenever the
     * test runs.
     */
    private fun calendar(title: String) = JavaOnlyMap.of(
        "characterName", "Mina", "threadId", "t1", "chatbotId", "c1", "updatedAt", "2026-12-01",
        "events", JavaOnlyArray.of(JavaOnlyMap.of("id", "e1", "title", title, "date", today.plusDays(1).toString(), "type", "dreamList")),
    )
}
