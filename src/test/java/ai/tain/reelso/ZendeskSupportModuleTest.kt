/*
 * Drives the support module through `JavaScriptSide`, as the JavaScript side would. Each test
 * calls `init` with its own URL and then checks the server that `SupportServer.at` returns for
 * that URL. `Answer` records which callback of a pair fired and with what arguments.
 */
package ai.tain.reelso

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import reacthost.JavaScriptSide
import reacthost.ShadowArguments
import supportserver.SupportServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ZendeskSupportModuleTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own module, created on
     * first use.
     */
    private val module by lazy {
        JavaScriptSide(ApplicationProvider.getApplicationContext<Application>()).module<ZendeskSupportModule>("RNZendeskSupportModule")
    }

    /** What one JS callback pair received: which side, and its arguments. */
    private class Answer {
        /**
         * Stays null when neither callback ran; a later call overwrites an earlier one.
         */
        var side: String? = null
        var args: List<Any?> = emptyList()
        val success = Callback { side = "success"; args = it.toList() }
        val error = Callback { side = "error"; args = it.toList() }
    }

    /**
     * Initialises with the identity "jwt-user-1", which `errorsReachOnError` clears and then sets
     * again.
     */
    private fun init(url: String): SupportServer {
        module.initializeZendesk(url, "app", "client", "jwt-user-1")
        return SupportServer.at(url)
    }

    @Test
    fun createRequestSendsDeviceInfoTagsAndUploadedImages() {
        val server = init("https://help.one.test")
        val image = File(folder.root, "screen.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val answer = Answer()
        module.createRequest(
            "Payment failed", "me@example.com", deviceInfo(location = "Seoul"), JavaOnlyArray.of("android", "payment"),
            JavaOnlyArray.of("file://${image.path}", "file:///no/such/file.png"), answer.success, answer.error,
        )

        assertEquals("success", answer.side)
        val stored = server.requests.single()
        assertEquals("me@example.com" to "Payment failed", stored.subject to stored.description)
        assertEquals(listOf("android", "payment"), stored.tags)
        // One custom field for each of the 11 keys in `deviceInfo`.
        assertEquals(11, stored.customFields.size)
        assertEquals("Pixel 8", stored.customFields[40485131917977L])
        // The numeric and boolean values keep their types in the custom fields.
        assertEquals(1200, stored.customFields[40700508926233L])
        assertEquals(true, stored.customFields[40227158247833L])
        assertEquals("Seoul", stored.customFields[41025681769753L])
        // the unreadable image is left out; the readable one is attached
        assertEquals("screen.png", server.upload(stored.attachments.single())?.name)
        // The attachment holds exactly the bytes written to the file.
        assertEquals(listOf<Byte>(1, 2, 3), server.upload(stored.attachments.single())?.bytes?.toList())
    }

    @Test
    fun helpCenterListsReadsAndSearchesArticlesInTheLocaleSet() {
        val server = init("https://help.two.test")
        val korean = server.publish("결제 안내", "결제 방법", "ko")
        val english = server.publish("Payments", "How to pay with a card", "en-US")
        server.publish("Account", "Delete your account", "en-US")

        module.setHelpCenterLocale("ko")
        val help = Answer().also { module.getHelp("ko", it.success, it.error) }
        val items = help.args.single() as ReadableArray
        assertEquals(1, items.size())
        // Compares id, name and view type as one list of strings.
        assertEquals(listOf("$korean", "결제 안내", "1"), items.getMap(0)!!.let { listOf(it.getString("id"), it.getString("name"), "${it.getInt("viewType")}") })

        // an unknown code falls back to US English
        module.setHelpCenterLocale("ko-KR")
        val found = Answer().also { module.searchArticles("CARD", it.success, it.error) }
        val hits = found.args.single() as ReadableArray
        // The search for "CARD" finds the article whose body has "card" in lower case, and only
        // that article, so matching ignores case and leaves the other US English article out.
        assertEquals(listOf("$english" to "Payments"), (0 until hits.size()).map { hits.getMap(it)!!.getString("id") to hits.getMap(it)!!.getString("title") })

        val article = Answer().also { module.getArticle("$english", it.success, it.error) }
        // `getArticle` returns the body, title and locale that were published.
        assertEquals(listOf("How to pay with a card", "Payments", "en-US"), (article.args.single() as ReadableMap).let { m -> listOf("body", "title", "locale").map { m.getString(it) } })
    }

    @Test
    fun errorsReachOnError() {
        val server = init("https://help.three.test")
        // a non-numeric id, and an id the help center does not have
        Answer().also { module.getArticle("abc", it.success, it.error); assertEquals("error", it.side) }
        Answer().also { module.getArticle("99", it.success, it.error); assertEquals("error", it.side) }

        // without an identity the server refuses
        module.setIdentity("")
        val help = Answer().also { module.getHelp("en", it.success, it.error) }
        assertEquals("error", help.side)
        // The refusal passes the HTTP status to JavaScript as the string "401".
        assertEquals("401", (help.args.single() as ReadableMap).getString("errorStatus"))
        val request = Answer().also { module.createRequest("s", "d", deviceInfo(), null, null, it.success, it.error) }
        assertEquals("error", request.side)
        // Checked before the identity is set again, so it shows that the refused request stored
        // nothing.
        assertTrue(server.requests.isEmpty())
        module.setIdentity("jwt-user-1")
        Answer().also { module.createRequest("s", "d", deviceInfo(), null, null, it.success, it.error); assertEquals("success", it.side) }
    }

    /**
     * Always has 11 keys; `location` is present even when its value is null.
     */
    private fun deviceInfo(location: String? = null) = JavaOnlyMap.of(
        "deviceName", "Pixel 8", "systemVersion", "15", "os", "android", "nickname", "mina", "uid", "u1",
        "languageCode", "ko", "createdAt", "2026-01-01", "paidAmount", 1200, "identified", true,
        "appVersion", "3.2.0", "location", location,
    )
}
