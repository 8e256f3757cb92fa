// The example: one short run under Robolectric in which the hosts do their part. A launcher places
// the widgets and a user configures one, JavaScript calls the app's native modules through
// ReelsoPackage, and what comes back is printed. Run it with:
//   mvn -B -q test -Dtest=ReelsoExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import ai.tain.reelso.widget.WidgetModule
import ai.tain.reelso.widget.calendar.CalendarWidgetReceiver
import ai.tain.reelso.widget.dday.DdayWidgetConfigActivity
import ai.tain.reelso.widget.dday.DdayWidgetReceiver
import ai.tain.reelso.widget.recentchats.RecentChatsWidgetReceiver
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import launcher.Launcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import reacthost.JavaScriptSide
import reacthost.ShadowArguments
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], qualifiers = "w400dp-h1400dp")
class ReelsoExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        widgets(app)
    }

    private fun widgets(app: Application) {
        val launcher = Launcher(app)
        println("== Widgets: the launcher places one of each")
        launcher.place(DdayWidgetReceiver::class.java, 1)
        launcher.place(CalendarWidgetReceiver::class.java, 2, widthDp = 300, heightDp = 200)
        launcher.place(RecentChatsWidgetReceiver::class.java, 3, widthDp = 320, heightDp = 200)
        (1..3).forEach { println("widget $it shows ${launcher.texts(it)}") }

        println("== JavaScript hands the widgets their data through WidgetModule")
        val js = JavaScriptSide(app)
        val module = js.module<WidgetModule>("WidgetModule")
        val today = LocalDate.now()
        val dday = JavaOnlyMap.of(
            "threadId", "t1", "chatbotId", "c1", "characterName", "Mina", "updatedAt", "$today",
            "anniversaries", JavaOnlyArray.of(
                JavaOnlyMap.of("id", "a1", "type", "FIRST_MEET", "label", "First meet", "date", "${today.minusDays(99)}"),
            ),
        )
        println("saveDdayWidgetData -> ${js.await { module.saveDdayWidgetData(dday, it) }.value}")
        val calendar = JavaOnlyMap.of(
            "characterName", "Mina", "threadId", "t1", "chatbotId", "c1", "updatedAt", "$today",
            "events", JavaOnlyArray.of(
                JavaOnlyMap.of("id", "e1", "title", "Dinner", "date", "${today.plusDays(1)}", "type", "dreamList"),
                JavaOnlyMap.of("id", "e2", "title", "Trip", "date", "${today.plusDays(7)}", "type", "anniversary"),
            ),
        )
        println("saveCalendarWidgetData -> ${js.await { module.saveCalendarWidgetData(calendar, it) }.value}")
        val chats = JavaOnlyMap.of(
            "updatedAt", "$today",
            "characters", JavaOnlyArray.of(
                JavaOnlyMap.of("threadId", "t1", "chatbotId", "c1", "name", "Mina", "relationLabel", "Lover"),
                JavaOnlyMap.of("threadId", "t2", "chatbotId", "c2", "name", "Joon", "chatRoomName", "Our room", "relationLabel", "Friend"),
            ),
        )
        println("saveRecentChatsWidgetData -> ${js.await { module.saveRecentChatsWidgetData(chats, it) }.value}")
        println("getDdayWidgetData -> ${js.await { module.getDdayWidgetData(it) }.value}")
        launcher.settle()
        (2..3).forEach { println("widget $it shows ${launcher.texts(it)}") }

        println("== The user sets up the D-Day widget on its config screen")
        val intent = Intent(app, DdayWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
        val scenario = ActivityScenario.launchActivityForResult<DdayWidgetConfigActivity>(intent)
        compose.onNodeWithText("100 days").performClick()
        compose.onNodeWithText("Apply").performClick()
        println("config screen result: ${scenario.result.resultCode} (RESULT_OK is -1)")
        launcher.settle()
        println("widget 1 shows ${launcher.texts(1)}")
        println("reloadAllWidgets -> ${js.await { module.reloadAllWidgets(it) }.value}")
    }
}
