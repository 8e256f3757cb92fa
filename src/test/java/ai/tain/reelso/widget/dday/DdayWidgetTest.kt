/*
 * Places the D-Day widget with saved configs and synced data, then checks its label, day count,
 * date line, background image and text colour. The sync helper writes data to the preference key
 * the module's save uses, and forceUpdate redraws a placed widget after its data or config
 * changed. Images come from a lazily started local server over a temporary folder, closed after
 * each test. The config activity tests click through the Compose screen, then check both the saved
 * config and the redrawn widget.
 */
package ai.tain.reelso.widget.dday

import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import ai.tain.reelso.widget.dday.config.getDdayWidgetConfig
import ai.tain.reelso.widget.dday.config.saveDdayWidgetConfig
import ai.tain.reelso.widget.writePng
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import launcher.Launcher
import localserver.LocalFileServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DdayWidgetTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val launcher by lazy { Launcher(context) }
    /**
     * The two PNGs are written just before the server starts: red for the character, blue for the
     * home background. A shown image is told apart by its centre colour.
     */
    private val server by lazy {
        writePng(folder.root, "character.png", Color.RED)
        writePng(folder.root, "home.png", Color.BLUE)
        LocalFileServer(folder.root)
    }
    /**
     * Ninety-nine days ago, so day counts that include the start day read 100.
     */
    private val start = LocalDate.now().minusDays(99)

    /**
     * Reading the lazy server here creates it even in tests that never used it, so it is started
     * and closed either way.
     */
    @After fun stopServer() = server.close()

    @Test
    fun placedWidgetShowsTheAnniversaryInTheChosenFormats() {
        launcher.place(DdayWidgetReceiver::class.java, 21)
        // Without config or data, the widget shows its empty state.
        assertEquals(listOf("♥", "No anniversary yet", "Open the app to sync your character"), launcher.texts(21))

        // Thread t1 matches the config saved next, and a home image is synced.
        sync("t1", anniversaries("a1", "FIRST_MEET", "First meet", start.toString()), home = server.url("home.png"))
        saveDdayWidgetConfig(
            context, 22,
            config("a1", "First meet", start.toString(), "days_only", "standard", "couple_home"),
        )
        launcher.place(DdayWidgetReceiver::class.java, 22)

        val since = start.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH))
        // days_only gives "100 days", and standard writes the month name, day and year after
        // "since".
        assertEquals(listOf("First meet", "100 days", "since $since"), launcher.texts(22))
        // Couple home is chosen and a home image is synced, so the blue image shows.
        assertEquals(listOf(Color.BLUE), shownImageColors(22))
        // Over a background image, the text is white.
        assertEquals(Color.WHITE, textColor(22, "100 days"))

        launcher.tap(22)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals("reelso://couple?source=widget&widget_type=dday", opened.dataString)
    }

    @Test
    fun syncedDataOfAnotherCharacterAndImageFallbacks() {
        // the config was made for thread t1; the app now syncs t2: its FIRST_MEET anniversary shows
        saveDdayWidgetConfig(context, 23, config("a1", "Old", "2020-01-01", "plus_days", "dot", "couple_home"))
        launcher.place(DdayWidgetReceiver::class.java, 23)
        sync(
            "t2",
            anniversaries("b1", "ANNIVERSARY", "Dating", "2021-01-01") +
                anniversaries("b2", "FIRST_MEET", "Met", start.toString()),
            character = server.url("character.png"),
        )
        // forceUpdate is needed because the data changed after the widget was placed.
        forceUpdate(23)
        // The FIRST_MEET entry wins, even though the ANNIVERSARY entry comes first. plus_days
        // gives "D+100" and dot formats the date as yyyy.MM.dd.
        assertEquals(listOf("Met", "D+100", "since ${start.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))}"), launcher.texts(23))
        // couple home chosen but no home image synced: the character image is used
        assertEquals(listOf(Color.RED), shownImageColors(23))

        // same thread, no images: the config's own anniversary, plain background and dark text
        sync("t1", anniversaries("a1", "FIRST_MEET", "Old", "2020-01-01"))
        forceUpdate(23)
        assertEquals("Old", launcher.texts(23).first())
        // An empty list means no bitmap is drawn at all.
        assertEquals(emptyList<Int>(), shownImageColors(23))
        // Without an image, the text takes this dark grey instead of white.
        assertEquals(0xFF595858.toInt(), textColor(23, "Old"))
    }

    @Test
    fun unparsableAndFutureDates() {
        sync("t1", anniversaries("a1", "FIRST_MEET", "Soon", "someday"))
        saveDdayWidgetConfig(context, 24, config("a1", "Soon", "someday", "plus_days", "slash", "character_profile"))
        launcher.place(DdayWidgetReceiver::class.java, 24)
        // A date that does not parse counts as D+0 and is shown as written after "since".
        assertEquals(listOf("Soon", "D+0", "since someday"), launcher.texts(24))

        val future = LocalDate.now().plusDays(5)
        // Saving again for the same id replaces the config, and forceUpdate then redraws the
        // widget.
        saveDdayWidgetConfig(context, 24, config("a1", "Soon", future.toString(), "full_text", "slash", "character_profile"))
        forceUpdate(24)
        // Five days ahead gives a difference of −5, and adding one for the start day gives −4,
        // which full_text writes as "Day -4". slash formats the date as yyyy/MM/dd.
        assertEquals(listOf("Soon", "Day -4", "since ${future.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))}"), launcher.texts(24))
    }

    @Test
    fun configScreenAppliesTheChosenOptionsAndRedrawsTheWidget() {
        sync(
            "t1",
            anniversaries("a1", "FIRST_MEET", "First meet", "2020-05-01") +
                anniversaries("a2", "ANNIVERSARY", "Dating", start.toString()),
        )
        launcher.place(DdayWidgetReceiver::class.java, 31)
        // Widget 31 has no saved config, so the screen starts from the synced data alone.
        val scenario = ActivityScenario.launchActivityForResult<DdayWidgetConfigActivity>(configIntent(31))

        // Picks the second anniversary, a2, over the first.
        compose.onNodeWithText("Dating").performClick()
        // Format options are labelled by sample output. "100 days" selects days_only and the date
        // sample selects standard.
        compose.onNodeWithText("100 days").performClick()
        compose.onNodeWithText("Oct 16, 2024").performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Couple home").performClick()
        compose.onNodeWithText("Apply").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(31, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val saved = getDdayWidgetConfig(context, 31)!!
        // The thread and character name come from the synced data, and the remaining fields from
        // the clicks.
        assertEquals(
            listOf("t1", "Mina", "a2", "days_only", "standard", "dark", "couple_home"),
            with(saved) { listOf(threadId, characterName, anniversaryId, dayCountFormat, dateDisplayFormat, backgroundOpacity, backgroundImageSource) },
        )
        launcher.settle()
        val since = start.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH))
        // Dating is dated at start, so it reads 100 days.
        assertEquals(listOf("Dating", "100 days", "since $since"), launcher.texts(31))
    }

    @Test
    fun configScreenPresetsTheSavedChoices() {
        sync("t1", anniversaries("a1", "FIRST_MEET", "First meet", "2020-05-01") + anniversaries("a2", "ANNIVERSARY", "Dating", "2021-01-01"))
        saveDdayWidgetConfig(context, 32, config("a2", "Dating", "2021-01-01", "full_text", "slash", "character_profile"))
        val scenario = ActivityScenario.launchActivityForResult<DdayWidgetConfigActivity>(configIntent(32))
        // Apply with no clicks keeps a2, full_text and slash, so the screen preselected the saved
        // choices rather than its defaults.
        compose.onNodeWithText("Apply").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val saved = getDdayWidgetConfig(context, 32)!!
        assertEquals(listOf("a2", "full_text", "slash"), listOf(saved.anniversaryId, saved.dayCountFormat, saved.dateDisplayFormat))
    }

    @Test
    fun configScreenWithoutDataOrWidgetIdIsCanceled() {
        val scenario = ActivityScenario.launchActivityForResult<DdayWidgetConfigActivity>(configIntent(33))
        compose.onNodeWithText("No characters").assertExists()
        // Cancel is found by its content description here, not by a text label.
        compose.onNodeWithContentDescription("Cancel").performClick()
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        // Nothing is saved for widget 33.
        assertEquals(null, getDdayWidgetConfig(context, 33))

        val noId = ActivityScenario.launchActivityForResult<DdayWidgetConfigActivity>(Intent(context, DdayWidgetConfigActivity::class.java))
        assertEquals(Activity.RESULT_CANCELED, noId.result.resultCode)
    }

    private fun configIntent(id: Int) =
        Intent(context, DdayWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    /**
     * Each config is for thread t1, chatbot c1 and character Mina with the dark opacity. Only the
     * anniversary and the three display choices vary.
     */
    private fun config(id: String, label: String, date: String, day: String, dateFormat: String, source: String) =
        DdayWidgetConfig(
            threadId = "t1", chatbotId = "c1", characterName = "Mina", anniversaryId = id, anniversaryLabel = label,
            anniversaryDate = date, dayCountFormat = day, dateDisplayFormat = dateFormat, backgroundOpacity = "dark",
            backgroundImageSource = source,
        )

    /**
     * Returns a one-element list so several calls can be joined with +.
     */
    private fun anniversaries(id: String, type: String, label: String, date: String) =
        listOf(JSONObject(mapOf("id" to id, "type" to type, "label" to label, "date" to date)))

    /** What WidgetModule.saveDdayWidgetData stores for the app's synced character. */
    private fun sync(threadId: String, anniversaries: List<JSONObject>, character: String = "", home: String = "") {
        // Empty image URLs mean no image is synced.
        val data = JSONObject()
            .put("threadId", threadId).put("chatbotId", "c1").put("characterName", "Mina")
            .put("characterImageUrl", character).put("homeBackgroundImageUrl", home)
            .put("anniversaries", JSONArray(anniversaries))
        // The literal file name and key must match what the widget reads. commit writes
        // synchronously, before the next place or redraw.
        context.getSharedPreferences("ReelsoWidgetPrefs", 0).edit().putString("dday_widget_data", data.toString()).commit()
    }

    private fun forceUpdate(id: Int) {
        // The app widget id is turned into Glance's id before the update. settle follows so that
        // texts read afterwards reflect the redraw.
        runBlocking { DdayWidget().forceUpdate(context, GlanceAppWidgetManager(context).getGlanceIdBy(id)) }
        launcher.settle()
    }

    private fun view(id: Int) = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    /**
     * Takes the centre pixel of each drawn bitmap: red means the character image, blue the home
     * image, and an empty list no image.
     */
    private fun shownImageColors(id: Int) = Launcher.bitmaps(view(id)).map { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * Picks the first TextView whose text matches exactly, and throws if none does.
     */
    private fun textColor(id: Int, text: String) =
        Launcher.views(view(id)).filterIsInstance<TextView>().first { it.text.toString() == text }.currentTextColor
}
