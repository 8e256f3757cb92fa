// The example: one short run under Robolectric in which the hosts do their part. A launcher places
// the widgets and a user configures them, JavaScript calls the app's native modules through
// ReelsoPackage, and what comes back is printed. Run it with:
//   mvn -B -q test -Dtest=ReelsoExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import ai.tain.reelso.ZendeskSupportModule
import ai.tain.reelso.widget.WidgetModule
import ai.tain.reelso.widget.calendar.CalendarWidgetConfigActivity
import ai.tain.reelso.widget.calendar.CalendarWidgetReceiver
import ai.tain.reelso.widget.dday.DdayWidgetConfigActivity
import ai.tain.reelso.widget.dday.DdayWidgetReceiver
import ai.tain.reelso.widget.recentchats.RecentChatsWidgetConfigActivity
import ai.tain.reelso.widget.recentchats.RecentChatsWidgetReceiver
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.canhub.cropper.CropImageView
import com.google.zxing.BarcodeFormat as ZxingFormat
import com.google.zxing.MultiFormatWriter
import com.ixrerex.commons.camera.CameraSettings
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.FrameMetadata
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.Controller
import com.ixrerex.core.extraction.ExtractionSubscriber
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.barcode.BarcodePlugin
import com.ixrerex.core.extraction.barcode.model.BarcodeDataModel
import com.ixrerex.core.extraction.nfc.NfcPlugin
import com.ixrerex.core.extraction.nfc.core.communication.CertificateDownload
import com.ixrerex.core.extraction.nfc.core.data.PassportDataDetails
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.models.Country
import com.ixrerex.core.models.CredentialPart
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.models.Variant
import com.ixrerex.core.models.VariantPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import device.Gpu
import device.PassportChip
import device.ShadowPassportIsoDep
import launcher.Launcher
import localserver.LocalFileServer
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import reacthost.JavaScriptSide
import reacthost.ShadowArguments
import supportserver.SupportServer
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Robolectric runs the class with ShadowArguments and ShadowPassportIsoDep in place of the classes
 * they shadow. The qualifiers give the device a 400 by 1400 dp screen for the Compose screens
 * launched below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowPassportIsoDep::class], qualifiers = "w400dp-h1400dp")
class ReelsoExample {
    /**
     * The empty compose rule starts no activity of its own. It finds the Compose content of
     * whichever activity ActivityScenario has launched, so every compose lookup must come while a
     * config screen is open.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs the five sections one after another on the same application context, and each prints
     * what its hosts and modules return.
     */
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        widgets(app)
        zendesk(app)
        cropView(app)
        barcodePlugin(app)
        nfcPlugin(app)
    }

    private fun nfcPlugin(app: Application) {
        println("== ID-scan SDK core: loads the NFC plug-in, preloads, runs a passport read")
        // Both the package manager and the NFC adapter shadow must report NFC hardware, so that
        // NfcAdapter.getDefaultAdapter returns an adapter here and at the tag dispatch below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // the certificate list host: a loopback server the setting points at
        val folder = File(app.cacheDir, "certificates").apply { mkdirs() }
        // The CSCA list is copied from the test resources into the served folder; the !! throws at
        // once if the resource is absent.
        File(folder, "csca.pem").writeText(javaClass.getResource("/nfc/csca-list.pem")!!.readText())
        val controller = Controller(app)
        val plugin = NfcPlugin()
        // The server lives only for the use block, so preload has to fetch the list while it runs.
        // commit writes the URL synchronously under CertificateDownload's keys before preload
        // reads the setting.
        LocalFileServer(folder).use { server ->
            app.getSharedPreferences(CertificateDownload.PREFS, 0).edit().putString(CertificateDownload.URL_KEY, server.url("csca.pem")).commit()
            plugin.preload(controller)
        }
        println("usable: ${plugin.isUsable(controller)}")
        // The front side carries the document number, birth date and expiry as YYMMDD, the same
        // three values as the chip's MRZInfo below. ICAO 9303 basic access control derives the
        // chip's key from exactly these, so any mismatch keeps the chip closed.
        val side = PhysicalIdScanPartModel(
            CredentialPart.FRONT, SelectionModel(Country("KR"), Variant(mapOf(CredentialPart.FRONT to VariantPart(true)))),
            MrzDataModel("L898902C3", "740812", "120415"),
        )
        // The issuing country is read after isApplicableFor, so the line shows the model as that
        // call left it.
        println("applicable: ${plugin.isApplicableFor(controller, side)}, issuing country now ${(side.documentData as MrzDataModel).issuingCountry}")
        // One count that onCompleted and onFailed both release, so await returns at the first end
        // of the read or after 20 seconds.
        val finished = CountDownLatch(1)
        val scanPart = plugin.getScanPart(controller, IxrerexIDCredential(), side, object : IxrerexScanPartInterface {
            override fun onProgress(update: Any) {
                // Each progress update is cast to ReadResult, so any other type throws here. A
                // byte array is printed by its size, other data as it is, and null as nothing;
                // passport details also print the MRZ read from the chip.
                val step = update as ReadResult
                println("read step: ${step.state} ${step.verdict} ${(step.data as? ByteArray)?.let { "${it.size} bytes" } ?: step.data ?: ""}")
                (step.data as? PassportDataDetails)?.getMRZInfo()?.let { println("MRZ on the chip:\n${it.toString().trim()}") }
            }
            override fun onCompleted(result: Any) = println("read finished: ${(result as ReadResult).verdict}").also { finished.countDown() }
            override fun onFailed(error: Throwable) = println("read failed: $error").also { finished.countDown() }
        })
        // A plain activity taken through create, start and resume gives the scan part a foreground
        // activity to start on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        scanPart.start(activity)
        // Runs the main-looper work that start posted before the tag arrives.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        // the passport comes into the field: its chip opens with the MRZ's key and holds what a KR
        // issuer wrote, signed by a document signer that the listed KR CSCA issued
        val passport = PassportChip.issue(
            MRZInfo("P", "KOR", "ERIKSSON", "ANNA MARIA", "L898902C3", "KOR", "740812", Gender.FEMALE, "120415", ""),
            Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) },
            javaClass.getResource("/nfc/document-signer.pem")!!.readText(),
            DG11File("ERIKSSON ANNA MARIA", null, null, "19740812", listOf("ZENITH"), null, null, "ENGINEER", null, null, null, null, null),
        )
        // The issued chip's tag goes to the default adapter's shadow, which hands it to whatever
        // reader callback the adapter holds.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(passport.tag)
        // The await result is ignored. After a timeout the method still stops the scan part and
        // unloads the plug-in, just as after a finished read.
        finished.await(20, TimeUnit.SECONDS)
        scanPart.stop()
        plugin.unload()
    }

    private fun barcodePlugin(app: Application) {
        println("== ID-scan SDK core: loads the barcode plug-in and feeds it a camera frame")
        val controller = Controller(app)
        // The !! throws if the plug-in returns no extraction client.
        val client = BarcodePlugin().getExtractionClient(controller)!!
        // Updates print their state; each result is cast to BarcodeDataModel and its list of
        // barcodes is printed.
        client.subscribe(object : ExtractionSubscriber {
            override fun onUpdate(update: ExtractionUpdateInterface) = println("update: ${update.state}")
            override fun onResult(result: Any) = println("barcodes: ${(result as BarcodeDataModel).barcodes}")
        })
        // The back side of a US document, with an empty variant and no document data.
        val back = PhysicalIdScanPartModel(CredentialPart.BACK, SelectionModel(Country("US"), Variant(emptyMap())))
        // configure, with the controller's data manager and the side, comes before init.
        client.configure(controller.dataManager, back)
        client.init()
        // the camera: a 640x480 NV21 frame of a PDF417 code
        val code = MultiFormatWriter().encode("ANSI 636000100002DL00410278DAQ123456789", ZxingFormat.PDF_417, 400, 200)
        // NV21 holds a full luma plane (640 x 480 = 307200 bytes) followed by interleaved V and U
        // at quarter resolution (153600 bytes), 460800 in all. A chroma byte of 128 means no
        // colour, and only the luma plane is overwritten below.
        val nv21 = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) {
            // The code's top-left sits at (120, 140): pixel (120, 140) reads module (0, 0), while
            // x = 119 gives -1 and falls outside. A 400 x 200 matrix would cover x 120 to 519 and
            // y 140 to 339, inside the frame.
            val inCode = x - 120 in 0 until code.width && y - 140 in 0 until code.height && code[x - 120, y - 140]
            // Set modules become luma 16 and every other pixel 235, the black and white ends of
            // the video-range luma scale.
            nv21[y * 640 + x] = (if (inCode) 16 else 235).toByte()
        }
        // The extraction area is requested for the same 640 x 480 size as the frame metadata.
        client.process(Frame(nv21, FrameMetadata(Size(640, 480), 1)), CameraSettings(), client.extractionArea(640, 480))
        // A hundred rounds of idling the main looper with 10 ms sleeps give work running off the
        // test thread time to finish. They also run what it posts back, so results print before
        // the next section.
        repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    private fun cropView(app: Application) {
        println("== AspectRatioCropView: JavaScript sets props, then sends commands")
        Gpu.answerMaxTextureSize()
        val photo = File(app.cacheDir, "photo.png")
        // A 300 x 200 solid magenta bitmap stored as PNG, which ignores the quality of 100 because
        // it is lossless.
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val js = JavaScriptSide(app)
        // Props as JavaScript would send them: the photo's file URI as the source, with the aspect
        // ratio kept at 1:1.
        val props = JavaOnlyMap.of(
            "sourceUrl", Uri.fromFile(photo).toString(), "keepAspectRatio", true,
            "cropAspectRatio", JavaOnlyMap.of("width", 1, "height", 1),
        )
        // 11 is the view's tag; the events printed below report it as viewTag.
        val (manager, view) = js.createView<CropImageView>("AspectRatioCropView", 11, props)
        // Measuring and laying out at exactly 600 x 600 gives the view a size before any command
        // runs.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 600)
        // Up to about a second of idling lets the image, loaded off the test thread, be decoded
        // and set before the commands run.
        repeat(50) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        // Commands are looked up by name in commandsMap, and getValue throws if a name is missing.
        // rotateImage gets no arguments; saveImage gets the array (85, true).
        manager.receiveCommand(view, manager.commandsMap!!.getValue("rotateImage"), null)
        manager.receiveCommand(view, manager.commandsMap!!.getValue("saveImage"), JavaOnlyArray.of(85, true))
        // Prints the events JavaScriptSide recorded, each with its name, view tag and data.
        js.events.forEach { println("JS received ${it.name} for view ${it.viewTag}: ${it.data}") }
    }

    private fun zendesk(app: Application) {
        println("== Help center and tickets through RNZendeskSupportModule")
        // The module is looked up by the name JavaScript uses for it.
        val module = JavaScriptSide(app).module<ZendeskSupportModule>("RNZendeskSupportModule")
        // One callback factory serves success and error alike. Each callback prints its name and
        // the arguments it was called with, so the output shows which path answered.
        val print = { name: String -> Callback { println("$name -> ${it.toList()}") } }
        // an author publishes two articles on the (stand-in) support server
        val server = SupportServer.at("https://reelso.help.example")
        val article = server.publish("Payments", "How to pay with a card", "en-US")
        server.publish("결제 안내", "카드로 결제하는 방법", "ko")

        // Initialisation comes before every other call on the module.
        module.initializeZendesk("https://reelso.help.example", "app-id", "client-id", "jwt-of-the-user")
        // The help-center locale is set just before the calls that follow it: ko for getHelp, then
        // en for the search and the article reads.
        module.setHelpCenterLocale("ko")
        module.getHelp("ko", print("getHelp"), print("getHelp error"))
        module.setHelpCenterLocale("en")
        module.searchArticles("card", print("searchArticles"), print("searchArticles error"))
        // Passes the id returned by publish as a string. The next call passes one that is not a
        // number, so the output shows which callback answers it.
        module.getArticle("$article", print("getArticle"), print("getArticle error"))
        module.getArticle("not-a-number", print("getArticle"), print("getArticle error"))
        val deviceInfo = JavaOnlyMap.of(
            "deviceName", "Pixel 8", "systemVersion", "15", "os", "android", "nickname", "mina", "uid", "u1",
            "languageCode", "en", "createdAt", "2026-01-01", "paidAmount", 0, "identified", true, "appVersion", "3.2.0",
        )
        // The null argument is passed as it is. Afterwards the server's stored requests are
        // printed to show what arrived.
        module.createRequest("Cannot log in", "mina@example.com", deviceInfo, JavaOnlyArray.of("login"), null, print("createRequest"), print("createRequest error"))
        println("the server now holds ${server.requests}")
    }

    private fun widgets(app: Application) {
        // The launcher hosts three widgets with ids 1, 2 and 3; the config screens and text reads
        // below refer to these ids.
        val launcher = Launcher(app)
        println("== Widgets: the launcher places one of each")
        launcher.place(DdayWidgetReceiver::class.java, 1)
        // The calendar and recent chats widgets get set dp sizes; the D-Day widget takes the
        // launcher's default.
        launcher.place(CalendarWidgetReceiver::class.java, 2, widthDp = 300, heightDp = 200)
        launcher.place(RecentChatsWidgetReceiver::class.java, 3, widthDp = 320, heightDp = 200)
        (1..3).forEach { println("widget $it shows ${launcher.texts(it)}") }

        println("== JavaScript hands the widgets their data through WidgetModule")
        val js = JavaScriptSide(app)
        val module = js.module<WidgetModule>("WidgetModule")
        // Every date is built from today, so the offsets (99 days ago, tomorrow, a week ahead) are
        // the same on each run.
        val today = LocalDate.now()
        val dday = JavaOnlyMap.of(
            "threadId", "t1", "chatbotId", "c1", "characterName", "Mina", "updatedAt", "$today",
            "anniversaries", JavaOnlyArray.of(
                JavaOnlyMap.of("id", "a1", "type", "FIRST_MEET", "label", "First meet", "date", "${today.minusDays(99)}"),
            ),
        )
        // js.await hands a promise to the module method and returns what it was settled with; its
        // value is printed.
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
        // getDdayWidgetData reads back what was just saved.
        println("getDdayWidgetData -> ${js.await { module.getDdayWidgetData(it) }.value}")
        // settle runs the pending widget updates before the texts are read; only widgets 2 and 3
        // are printed here.
        launcher.settle()
        (2..3).forEach { println("widget $it shows ${launcher.texts(it)}") }

        println("== The user sets up the D-Day widget on its config screen")
        // The config screen gets widget id 1, the D-Day widget placed above, through the standard
        // AppWidgetManager extra.
        val intent = Intent(app, DdayWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
        val scenario = ActivityScenario.launchActivityForResult<DdayWidgetConfigActivity>(intent)
        // The screen is driven by its visible texts; onNodeWithText fails if no node shows the
        // text.
        compose.onNodeWithText("100 days").performClick()
        compose.onNodeWithText("Apply").performClick()
        // ActivityScenario's result is available only once the activity finishes, which here
        // follows the Apply click.
        println("config screen result: ${scenario.result.resultCode} (RESULT_OK is -1)")
        scenario.close()
        launcher.settle()
        println("widget 1 shows ${launcher.texts(1)}")

        println("== ... and the calendar widget (hide the name) and the recent chats widget (green, room names)")
        val calendarScreen = ActivityScenario.launchActivityForResult<CalendarWidgetConfigActivity>(
            Intent(app, CalendarWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2)
        )
        // onNode requires exactly one match, so this clicks the calendar screen's one toggleable
        // node, the switch of its show-name option.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Done").performClick()
        println("calendar config screen result: ${calendarScreen.result.resultCode}")
        calendarScreen.close()
        val chatsScreen = ActivityScenario.launchActivityForResult<RecentChatsWidgetConfigActivity>(
            Intent(app, RecentChatsWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)
        )
        compose.onNodeWithText("Green").performClick()
        compose.onNodeWithText("Chat room name").performClick()
        compose.onNodeWithText("Done").performClick()
        println("recent chats config screen result: ${chatsScreen.result.resultCode}")
        chatsScreen.close()
        // Settles the updates from both config screens before their widgets' texts are read.
        launcher.settle()
        (2..3).forEach { println("widget $it shows ${launcher.texts(it)}") }
        println("reloadAllWidgets -> ${js.await { module.reloadAllWidgets(it) }.value}")
    }
}
