/*
 * Checks the per-widget config storage and the image loader that all widget kinds share. The
 * config tests save under several ids and kinds, then read, delete or remove widgets, and confirm
 * that only the targeted entry changes. The image tests serve PNGs from a temporary folder over a
 * local server and load them resized or round-cropped. They then close the server to show that
 * later loads of the same variant come from the cache on disk.
 */
package ai.tain.reelso.widget.common

import ai.tain.reelso.widget.calendar.config.CalendarWidgetConfig
import ai.tain.reelso.widget.calendar.config.getCalendarWidgetConfig
import ai.tain.reelso.widget.calendar.config.saveCalendarWidgetConfig
import ai.tain.reelso.widget.dday.DdayWidgetReceiver
import ai.tain.reelso.widget.dday.config.DdayWidgetConfig
import ai.tain.reelso.widget.dday.config.getDdayWidgetConfig
import ai.tain.reelso.widget.dday.config.saveDdayWidgetConfig
import ai.tain.reelso.widget.recentchats.RecentChatsWidgetReceiver
import ai.tain.reelso.widget.recentchats.config.RecentChatsWidgetConfig
import ai.tain.reelso.widget.recentchats.config.getRecentChatsWidgetConfig
import ai.tain.reelso.widget.recentchats.config.saveRecentChatsWidgetConfig
import ai.tain.reelso.widget.writePng
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import launcher.Launcher
import localserver.LocalFileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WidgetCommonTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun configsAreStoredPerWidgetIdAndKind() {
        saveDdayWidgetConfig(context, 1, DdayWidgetConfig(characterName = "Mina", dayCountFormat = "days_only"))
        saveDdayWidgetConfig(context, 2, DdayWidgetConfig(characterName = "Joon"))
        // Id 1 is reused for a calendar config, showing that the two kinds do not overwrite each
        // other.
        saveCalendarWidgetConfig(context, 1, CalendarWidgetConfig(backgroundOpacity = "dark", showCharacterName = false))

        assertEquals("days_only", getDdayWidgetConfig(context, 1)?.dayCountFormat)
        assertEquals("Joon", getDdayWidgetConfig(context, 2)?.characterName)
        // The expected config gives only two fields, so the remaining fields must match their
        // defaults.
        assertEquals(CalendarWidgetConfig("dark", false), getCalendarWidgetConfig(context, 1))
        // the calendar's entries carry their own prefix
        assertNotNull(context.getSharedPreferences("CalendarWidgetConfig", 0).getString("calendar_widget_config_1", null))

        // Deletion takes the preference file name and the id, so it removes one entry of one kind.
        WidgetConfigManager.deleteConfig(context, DdayWidgetConfig.PREFS_NAME, 1)
        assertNull(getDdayWidgetConfig(context, 1))
        assertEquals("Joon", getDdayWidgetConfig(context, 2)?.characterName)
        // nothing stored, or stored text that is no JSON: no D-Day config, the calendar's defaults
        context.getSharedPreferences(DdayWidgetConfig.PREFS_NAME, 0).edit().putString("widget_config_3", "{oops").commit()
        assertNull(getDdayWidgetConfig(context, 3))
        assertEquals(CalendarWidgetConfig(), getCalendarWidgetConfig(context, 9))
    }

    @Test
    fun removingAWidgetDeletesOnlyItsConfig() {
        val launcher = Launcher(context)
        launcher.place(DdayWidgetReceiver::class.java, 11)
        launcher.place(DdayWidgetReceiver::class.java, 12)
        launcher.place(RecentChatsWidgetReceiver::class.java, 13)
        saveDdayWidgetConfig(context, 11, DdayWidgetConfig(characterName = "Mina"))
        saveDdayWidgetConfig(context, 12, DdayWidgetConfig(characterName = "Joon"))
        saveRecentChatsWidgetConfig(context, 13, RecentChatsWidgetConfig(theme = "green"))

        // Only widget 11 is removed. Widget 12 is the same kind and widget 13 another kind, and
        // both keep their configs.
        launcher.remove(DdayWidgetReceiver::class.java, 11)

        assertNull(getDdayWidgetConfig(context, 11))
        assertEquals("Joon", getDdayWidgetConfig(context, 12)?.characterName)
        // The recent chats getter is read without a null check because it returns a config
        // directly.
        assertEquals("green", getRecentChatsWidgetConfig(context, 13).theme)
    }

    @Test
    fun imagesAreDownloadedResizedCroppedAndCached() = runBlocking {
        writePng(folder.root, "photo.png", Color.RED, 400, 200)
        val server = LocalFileServer(folder.root)
        val url = server.url("photo.png")

        // A 400×200 image with maxSize 100 is scaled by a quarter to 100×50, keeping its aspect
        // ratio.
        val path = WidgetImageLoader.downloadAndCacheImage(context, url, "test", maxSize = 100)!!
        val resized = BitmapFactory.decodeFile(path)
        assertEquals(100 to 50, resized.width to resized.height)

        // A round crop with maxSize 40 gives a 40×40 square with transparent corners and a red
        // centre.
        val circle = WidgetImageLoader.loadImageFromUrl(context, url, "test", maxSize = 40, circularCrop = true)!!
        assertEquals(40 to 40, circle.width to circle.height)
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0))
        assertEquals(Color.RED, circle.getPixel(20, 20))

        // with the server gone, both come from the cache
        server.close()
        // The same URL, tag and size return the cached path even though the server is closed.
        assertEquals(path, WidgetImageLoader.downloadAndCacheImage(context, url, "test", maxSize = 100))
        assertEquals(40, WidgetImageLoader.loadImageFromUrl(context, url, "test", maxSize = 40, circularCrop = true)?.width)
        // a variant never fetched is not in the cache
        assertNull(WidgetImageLoader.loadImageFromUrl(context, url, "test", maxSize = 60))
    }

    @Test
    fun aBadUrlGivesNoImage() = runBlocking {
        File(folder.root, "notes.txt").writeText("not an image")
        LocalFileServer(folder.root).use { server ->
            assertNull(WidgetImageLoader.downloadAndCacheImage(context, server.url("missing.png"), "test"))
            // A served file that is text rather than an image also gives null.
            assertNull(WidgetImageLoader.loadImageFromUrl(context, server.url("notes.txt"), "test"))
        }
        // A string that is not a URL gives null.
        assertNull(WidgetImageLoader.loadImageFromUrl(context, "not a url", "test"))
    }
}
