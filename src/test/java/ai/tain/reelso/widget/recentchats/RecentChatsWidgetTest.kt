/*
 * Places the recent chats widget at several sizes and checks rows, avatars, relation badges, theme
 * colours and the tap deep link, built from characters written straight into shared preferences.
 * The character helper turns absent room names and images into empty strings. sync writes the list
 * under the key the module's save uses. Avatars come from a local server over a temporary folder,
 * which stays alive only while the widget is placed. The config activity test checks saving,
 * redrawing, presetting from the saved config and cancelling.
 */
package ai.tain.reelso.widget.recentchats

import ai.tain.reelso.widget.recentchats.config.RecentChatsWidgetConfig
import ai.tain.reelso.widget.recentchats.config.getRecentChatsWidgetConfig
import ai.tain.reelso.widget.recentchats.config.saveRecentChatsWidgetConfig
import ai.tain.reelso.widget.writePng
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class RecentChatsWidgetTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val launcher by lazy { Launcher(context) }
    private val header = listOf("♥", "Recent chats")

    @Test
    fun placedWidgetShowsCharactersWithAvatarsNamesAndBadges() {
        launcher.place(RecentChatsWidgetReceiver::class.java, 51)
        // With no data, the widget shows the heart, the empty title and a hint line.
        assertEquals(listOf("♥", "No chats yet", "Open the app to start chatting"), launcher.texts(51))

        writePng(folder.root, "mina.png", Color.RED)
        LocalFileServer(folder.root).use { server ->
            sync(
                character("t1", "Mina", null, server.url("mina.png"), "Lover"),
                character("t2", "Joon", "Our room", server.url("gone.png"), "Friend"),
                // explicit JSON nulls: no room name, no avatar
                character("t3", "Hana", null, null, "").put("chatRoomName", JSONObject.NULL).put("imageUrl", JSONObject.NULL),
                character("t4", "Sora", null, null, "Crush"),
            )
            // Green theme, with chat room names shown where one exists.
            saveRecentChatsWidgetConfig(context, 52, RecentChatsWidgetConfig("green", "chat_room_name"))
            // medium (≥ 290 dp wide), 200 dp tall: three rows, each with its relation badge
            launcher.place(RecentChatsWidgetReceiver::class.java, 52, widthDp = 320, heightDp = 200)
        }
        // Mina's avatar is downloaded and cropped round; Joon's fails and Hana has none: initials
        assertEquals(header + listOf("Mina", "Lover", "J", "Our room", "Friend", "H", "Hana"), launcher.texts(52))
        // single fails if any image other than Mina's avatar is drawn.
        val avatar = Launcher.bitmaps(view(52)).single()
        assertEquals(Color.RED, avatar.getPixel(avatar.width / 2, avatar.height / 2))
        // The corner is transparent because of the round crop.
        assertEquals(Color.TRANSPARENT, avatar.getPixel(0, 0))
        // the green theme's colours
        assertTrue(0xFFF5FAF5.toInt() in backgroundColors(52))
        assertEquals(0xFF2F3038.toInt(), textColor(52, "Mina"))

        // Tapping the row found by its text "Our room" opens Joon's thread t2.
        launcher.tap(52, "Our room")
        assertEquals("reelso://chatbot/t2?source=widget&widget_type=recent_chats", shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun smallLayoutFitsRowsByHeightWithoutBadges() {
        // Six characters, all with rooms and badges but no images, so each row starts with the
        // initial "N".
        sync(*(1..6).map { character("t$it", "Name$it", "Room$it", null, "Badge") }.toTypedArray())
        launcher.place(RecentChatsWidgetReceiver::class.java, 53, widthDp = 200, heightDp = 400)
        // Widget 53 has no config, so names show. 400 dp of height fits five of the six rows, and
        // the small layout draws no badges.
        assertEquals(header + (1..5).flatMap { listOf("N", "Name$it") }, launcher.texts(53))

        // the same list, 150 dp tall: never fewer than three rows
        saveRecentChatsWidgetConfig(context, 54, RecentChatsWidgetConfig("black", "chat_room_name"))
        launcher.place(RecentChatsWidgetReceiver::class.java, 54, widthDp = 200, heightDp = 150)
        // Under the chat_room_name choice, rooms replace names.
        assertEquals(header + (1..3).flatMap { listOf("N", "Room$it") }, launcher.texts(54))
        // The black theme's near-white text colour.
        assertEquals(0xFFFEFFFF.toInt(), textColor(54, "Room1"))
    }

    @Test
    fun configScreenSavesThemeAndNameDisplayAndRedrawsTheWidget() {
        sync(character("t1", "Mina", "Our room", null, "Lover"))
        launcher.place(RecentChatsWidgetReceiver::class.java, 55, widthDp = 320, heightDp = 200)
        // The default config shows the name, not the room.
        assertEquals(header + listOf("M", "Mina", "Lover"), launcher.texts(55))

        val scenario = ActivityScenario.launchActivityForResult<RecentChatsWidgetConfigActivity>(configIntent(55))
        compose.onNodeWithText("Brown").performClick()
        compose.onNodeWithText("Chat room name").performClick()
        compose.onNodeWithText("Done").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(55, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(RecentChatsWidgetConfig("brown", "chat_room_name"), getRecentChatsWidgetConfig(context, 55))
        launcher.settle()
        // After settle, the row shows the room and the brown theme's background.
        assertEquals(header + listOf("M", "Our room", "Lover"), launcher.texts(55))
        assertTrue(0xFF4B4040.toInt() in backgroundColors(55))
        scenario.close()

        // opened again: preset from the saved config; Cancel keeps it
        val again = ActivityScenario.launchActivityForResult<RecentChatsWidgetConfigActivity>(configIntent(55))
        // Pink is clicked and then Cancel, so the result is canceled and the brown config stays.
        compose.onNodeWithText("Pink").performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(Activity.RESULT_CANCELED, again.result.resultCode)
        assertEquals(RecentChatsWidgetConfig("brown", "chat_room_name"), getRecentChatsWidgetConfig(context, 55))

        // With no widget id, the activity finishes canceled without any interaction.
        val noId = ActivityScenario.launchActivityForResult<RecentChatsWidgetConfigActivity>(Intent(context, RecentChatsWidgetConfigActivity::class.java))
        assertEquals(Activity.RESULT_CANCELED, noId.result.resultCode)
    }

    private fun configIntent(id: Int) =
        Intent(context, RecentChatsWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    /**
     * Nulls become empty strings here, so explicit JSON nulls have to be put on the result
     * afterwards.
     */
    private fun character(threadId: String, name: String, room: String?, image: String?, relation: String) =
        JSONObject().put("threadId", threadId).put("chatbotId", "c-$threadId").put("name", name)
            .put("chatRoomName", room ?: "").put("imageUrl", image ?: "").put("relationLabel", relation)

    /** What WidgetModule.saveRecentChatsWidgetData stores. */
    private fun sync(vararg characters: JSONObject) {
        val data = JSONObject().put("characters", JSONArray(characters.toList())).put("updatedAt", "now")
        // The literal file name and key must match what the widget reads. commit makes the write
        // visible before the widget is placed.
        context.getSharedPreferences("ReelsoWidgetPrefs", 0).edit().putString("recent_chats_widget_data", data.toString()).commit()
    }

    private fun view(id: Int) = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    /**
     * Only views with plain colour backgrounds are collected, and the theme colour is looked for
     * among them.
     */
    private fun backgroundColors(id: Int) = Launcher.views(view(id)).mapNotNull { (it.background as? ColorDrawable)?.color }

    /**
     * Picks the first TextView with exactly this text, and throws if none has it.
     */
    private fun textColor(id: Int, text: String) =
        Launcher.views(view(id)).filterIsInstance<TextView>().first { it.text.toString() == text }.currentTextColor
}
