/*
 * Places the calendar widget at several sizes and checks which upcoming events, header texts,
 * images and deep links it draws from data written straight into shared preferences. The sync
 * helper writes the JSON the module's save stores, under the same preference key, so each test
 * syncs before placing or settling a widget. The config activity tests click through the Compose
 * screen, then read back the saved config and the redrawn widget. Header lists are built from
 * today in English, so the assertions follow the current date.
 */
package ai.tain.reelso.widget.calendar

import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig
import ai.tain.reelso.widget.calendar.config.getCalendarWidgetConfig
import ai.tain.reelso.widget.calendar.config.saveCalendarWidgetConfig
import ai.tain.reelso.widget.writePng
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import launcher.Launcher
import localserver.LocalFileServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CalendarWidgetTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val launcher by lazy { Launcher(context) }
    private val today = LocalDate.now()
    /**
     * The small layout's header is the short weekday name and the day of the month, e.g. "Mon" and
     * "5".
     */
    private val smallHeader = listOf(today.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH), "${today.dayOfMonth}")
    /**
     * The medium layout's header is the month and zero-padded day, e.g. "Mar 05", followed by the
     * full weekday name.
     */
    private val mediumHeader = listOf(
        today.format(DateTimeFormatter.ofPattern("MMM dd", Locale.ENGLISH)),
        today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH),
    )
    /**
     * Events are listed out of date order and include one in the past, so the widget's sorting and
     * filtering both show in the expected texts.
     */
    private val events = listOf(
        "Yesterday" to today.minusDays(1), "Trip" to today.plusDays(3), "Today" to today,
        "Dinner" to today.plusDays(1), "Later" to today.plusDays(10), "Much later" to today.plusDays(20),
    )

    @Test
    fun placedWidgetShowsUpcomingEventsByDateAndHeight() {
        launcher.place(CalendarWidgetReceiver::class.java, 41)
        // With nothing synced, the widget shows its empty state: an icon and two hint lines.
        assertEquals(listOf("\ud83d\udcc5", "No calendar yet", "Open the app to sync your events"), launcher.texts(41))

        // "Broken" carries a date that does not parse. Like "Yesterday", it never appears in any
        // layout below.
        sync(events.map { it.first to it.second.toString() } + ("Broken" to "next week"))
        // small (≤ 200 dp wide): 200 dp tall fits 3 events, no name
        launcher.place(CalendarWidgetReceiver::class.java, 42, widthDp = 160, heightDp = 200)
        // Sorted by date, the rows are Today, Dinner (tomorrow) and Trip (in three days). A height
        // of 200 dp stops after three.
        assertEquals(smallHeader + listOf("Today", "Dinner", "Trip"), launcher.texts(42))

        // medium: 200 dp tall fits 4, with the character name at the bottom of the date column
        launcher.place(CalendarWidgetReceiver::class.java, 43, widthDp = 300, heightDp = 200)
        // "Mina" sits between the header and the events, and Later (in ten days) is the fourth row
        // that fits.
        assertEquals(mediumHeader + listOf("Mina", "Today", "Dinner", "Trip", "Later"), launcher.texts(43))
        saveCalendarWidgetConfig(context, 44, CalendarWidgetConfig(showCharacterName = false))
        launcher.place(CalendarWidgetReceiver::class.java, 44, widthDp = 300, heightDp = 400)
        // With the name hidden and 400 dp of height, all five non-past events show in date order:
        // Today, Dinner, Trip, Later, Much later.
        assertEquals(mediumHeader + events.drop(1).sortedBy { it.second }.map { it.first }, launcher.texts(44))

        // The tap opens a deep link built from the synced threadId t1 and chatbotId c1.
        launcher.tap(43)
        assertEquals(
            "reelso://calendar/t1/c1?source=widget&widget_type=calendar",
            shadowOf(context).nextStartedActivity.dataString,
        )
    }

    @Test
    fun noUpcomingEventsNoIdsAndImageFallback() {
        writePng(folder.root, "character.png", Color.RED)
        LocalFileServer(folder.root).use { server ->
            sync(listOf("Yesterday" to today.minusDays(1).toString()), threadId = "", character = server.url("character.png"))
            saveCalendarWidgetConfig(context, 45, CalendarWidgetConfig(backgroundImageSource = "couple_home"))
            // Placing the widget inside the use block lets the image download while the server is
            // still running.
            launcher.place(CalendarWidgetReceiver::class.java, 45, widthDp = 160, heightDp = 200)
        }
        assertEquals(smallHeader + "No upcoming events", launcher.texts(45))
        // couple home chosen, no home image synced: the character's image
        val bitmaps = Launcher.bitmaps(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(45))
        // The one drawn bitmap has the character PNG's red at its centre.
        assertEquals(listOf(Color.RED), bitmaps.map { it.getPixel(it.width / 2, it.height / 2) })

        launcher.tap(45)
        // With an empty threadId, the tap opens the couple link instead of a calendar link.
        assertEquals("reelso://couple?source=widget&widget_type=calendar", shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun configScreenSavesTheSettingsAndRedrawsTheWidget() {
        sync(events.map { it.first to it.second.toString() })
        launcher.place(CalendarWidgetReceiver::class.java, 46, widthDp = 300, heightDp = 200)
        // The activity is launched for a result, so the result code and the returned widget id can
        // be checked.
        val scenario = ActivityScenario.launchActivityForResult<CalendarWidgetConfigActivity>(configIntent(46))

        compose.onNodeWithText("Dark").performClick()
        // Flipping the only toggle from its default gives showCharacterName false.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Couple home").performClick()
        compose.onNodeWithText("Done").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(46, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(CalendarWidgetConfig("dark", false, "couple_home"), getCalendarWidgetConfig(context, 46))
        launcher.settle()
        // The redrawn medium widget no longer has "Mina" between the header and the events.
        assertEquals(mediumHeader + listOf("Today", "Dinner", "Trip", "Later"), launcher.texts(46))

        scenario.close()
        // opened again, the screen starts from the saved settings
        val again = ActivityScenario.launchActivityForResult<CalendarWidgetConfigActivity>(configIntent(46))
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Done").performClick()
        assertEquals(Activity.RESULT_OK, again.result.resultCode)
        assertEquals(CalendarWidgetConfig("dark", true, "couple_home"), getCalendarWidgetConfig(context, 46))
    }

    @Test
    fun cancelAndAMissingWidgetIdGiveCanceled() {
        val scenario = ActivityScenario.launchActivityForResult<CalendarWidgetConfigActivity>(configIntent(47))
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        // Cancel leaves the default config, even after Dark was clicked.
        assertEquals(CalendarWidgetConfig(), getCalendarWidgetConfig(context, 47))

        // Without EXTRA_APPWIDGET_ID, the activity finishes canceled before any click.
        val noId = ActivityScenario.launchActivityForResult<CalendarWidgetConfigActivity>(Intent(context, CalendarWidgetConfigActivity::class.java))
        assertEquals(Activity.RESULT_CANCELED, noId.result.resultCode)
    }

    private fun configIntent(id: Int) =
        Intent(context, CalendarWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    /** What WidgetModule.saveCalendarWidgetData stores. */
    private fun sync(events: List<Pair<String, String>>, threadId: String = "t1", character: String = "") {
        // Event ids run "e0", "e1" and so on, and every event has type "anniversary".
        val list = events.mapIndexed { i, (title, date) ->
            JSONObject(mapOf("id" to "e$i", "title" to title, "date" to date, "type" to "anniversary"))
        }
        val data = JSONObject()
            .put("characterName", "Mina").put("characterImageUrl", character).put("homeBackgroundImageUrl", "")
            .put("events", JSONArray(list)).put("threadId", threadId).put("chatbotId", "c1")
        // The file name and key are literal strings and must match what the widget reads. commit
        // writes synchronously, so the next place or settle sees the data.
        context.getSharedPreferences("ReelsoWidgetPrefs", 0).edit().putString("calendar_widget_data", data.toString()).commit()
    }
}
