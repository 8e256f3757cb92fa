/*
 * Checks the barcode plugin end to end under Robolectric: the plugin hands out an overlay and a
 * BarcodeClient, and frames built from ZXing-drawn codes go through the client's process call and
 * come back through a subscriber. The client tests configure a client with a back-side model
 * before processing. They then wait for the scan, which runs off the main thread, by idling the
 * main looper until the client's pending bitmaps empty out or results arrive. The scanner is also
 * driven on its own, listening for per-timestamp success, error and completion callbacks, while
 * code, frame, feed and settle build the frames and do the waiting.
 */
package com.ixrerex.core.extraction.barcode

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat as ZxingFormat
import com.google.zxing.MultiFormatWriter
import com.ixrerex.commons.camera.CameraSettings
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.FrameMetadata
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionSubscriber
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.extraction.barcode.extraction.BarcodeClient
import com.ixrerex.core.extraction.barcode.model.Barcode
import com.ixrerex.core.extraction.barcode.model.BarcodeDataModel
import com.ixrerex.core.extraction.barcode.model.BarcodeFormat
import com.ixrerex.core.extraction.barcode.scanner.GoogleVisionScanner
import com.ixrerex.core.extraction.result.ImageExtractionResult
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.Country
import com.ixrerex.core.models.CredentialPart
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.models.Variant
import com.ixrerex.core.overlay.JVisionOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodePluginTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh Controller per test, since JUnit builds a new test instance for each test method;
     * its dataManager is what configure receives.
     */
    private val controller = Controller(app)
    /**
     * A back-side model for a US selection with an empty variant; configuring with it is what
     * makes isConfigured and shouldFeed true in these tests.
     */
    private val backSide = PhysicalIdScanPartModel(CredentialPart.BACK, SelectionModel(Country("US"), Variant(emptyMap())))

    /** What the core receives from a client. */
    private class Published : ExtractionSubscriber {
        // Updates in arrival order; the first test expects saveImage before shotTaken.
        val updates = mutableListOf<ExtractionUpdateInterface>()
        val results = mutableListOf<List<Barcode>>()
        override fun onUpdate(update: ExtractionUpdateInterface) { updates += update }
        // toList copies the barcodes at the moment of publishing, so each entry of results is a
        // snapshot and later frames cannot change it. A result that is not a BarcodeDataModel
        // fails the cast and so the test.
        override fun onResult(result: Any) { results += (result as BarcodeDataModel).barcodes.toList() }
    }

    @Test
    fun pluginGivesAConfiguredClientThatPublishesDistinctBarcodes() {
        val plugin = BarcodePlugin()
        assertTrue((plugin.getOverlay(MobileContext(app)) as JVisionOverlay).useCenterCrop)
        val client = plugin.getExtractionClient(controller) as BarcodeClient
        assertTrue(client.scanner is GoogleVisionScanner && client.dataModel.barcodes.isEmpty())
        val published = Published().also(client::subscribe)

        // Configuring with a PhysicalIdScanPartModel turns shouldFeed on; the third test shows
        // that another model leaves it off.
        client.configure(controller.dataManager, backSide)
        assertTrue(client.isConfigured && client.shouldFeed())
        // init runs before the first frame; called again at the end, it empties the collected
        // barcodes.
        client.init()
        feed(client, frame(code(ZxingFormat.PDF_417, "DAQ123456789"), 1))
        // One readable frame yields exactly two updates, the image to save and then the shot,
        // besides the result.
        assertEquals(listOf(ExtractionUpdateState.saveImage, ExtractionUpdateState.shotTaken), published.updates.map { it.state })
        val image = published.updates.first().result as ImageExtractionResult
        assertEquals(CredentialPart.BACK, image.part)
        // The saved image is cut to the extraction area of the 640×480 frame, so its width matches
        // that area rather than the full frame.
        assertEquals(client.extractionArea(640, 480).width(), image.bitmap.width)
        assertEquals(listOf(listOf(Barcode("DAQ123456789"))), published.results)
        // feed already waited for the pending bitmaps to empty, so this holds once the frame is
        // finished.
        assertTrue(client.pendingBitmaps.isEmpty())

        // the same code again is kept once; a new one is added
        feed(client, frame(code(ZxingFormat.PDF_417, "DAQ123456789"), 2))
        feed(client, frame(code(ZxingFormat.PDF_417, "DAQ987654321"), 3))
        // A repeated code still publishes, so after frames 1, 2 and 3 results holds three lists,
        // the last being the two distinct codes in order of first sight.
        assertEquals(listOf(Barcode("DAQ123456789"), Barcode("DAQ987654321")), published.results.last())
        // a frame with no code publishes nothing
        feed(client, frame(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }, 4))
        // Three results: frames 1 to 3 each published once and the blank frame 4 added none.
        assertEquals(3, published.results.size)

        client.init()
        assertTrue(client.dataModel.barcodes.isEmpty())
    }

    @Test
    fun subExtractionAlsoReadsQrAndRecyclesTheFrame() {
        val client = BarcodePlugin().getExtractionClient(controller) as BarcodeClient
        val published = Published().also(client::subscribe)
        val main = frame(code(ZxingFormat.QR_CODE, "https://id.example/42"), 1)

        client.configure(controller.dataManager, backSide)
        // Without sub-extraction the QR code is not reported, so results stay empty after the
        // frame settles.
        feed(client, main)
        assertTrue(published.results.isEmpty())

        client.setSubExtraction(true)
        client.configure(controller.dataManager, backSide)
        // process is called directly rather than through feed, so the pending bitmap can be taken
        // before the scan finishes and releases it.
        client.process(main, CameraSettings(), client.extractionArea(640, 480))
        // single requires exactly one pending frame; the value type is nullable, hence the !!
        // below.
        val kept = client.pendingBitmaps.values.single()
        settle { published.results.isNotEmpty() }
        assertEquals(listOf(listOf(Barcode("https://id.example/42"))), published.results)
        // Sub-extraction publishes the barcode result but neither the saveImage nor the shotTaken
        // update.
        assertTrue(published.updates.isEmpty())
        // The bitmap held while the frame was pending is recycled once the frame is done.
        assertTrue(kept!!.isRecycled)
    }

    @Test
    fun wrongModelLeavesItUnconfiguredAndDestroyDropsPendingFrames() {
        val client = BarcodePlugin().getExtractionClient(controller) as BarcodeClient
        // An anonymous StaticModel is not a PhysicalIdScanPartModel, so configure leaves the
        // client off.
        client.configure(controller.dataManager, object : StaticModel {})
        assertFalse(client.isConfigured)
        assertFalse(client.shouldFeed())

        val published = Published().also(client::subscribe)
        client.configure(controller.dataManager, backSide)
        client.process(frame(code(ZxingFormat.PDF_417, "DAQ1"), 9), CameraSettings(), client.extractionArea(640, 480))
        // destroy runs while this frame is still queued; it must drop the pending bitmap and stop
        // feeding.
        client.destroy()
        assertTrue(client.pendingBitmaps.isEmpty())
        assertFalse(client.shouldFeed())
        // About 400 ms of looper idling gives any scan still running a chance to report; nothing
        // may be published after destroy.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(published.results.isEmpty())
    }

    @Test
    fun scannerReportsEachFrameByTimestamp() {
        val scanner = GoogleVisionScanner()
        val heard = mutableListOf<String>()
        scanner.setOnSuccessListener { t, codes -> heard += "success $t ${codes.map { it.rawValue }}" }
        scanner.setOnErrorListener { t, _ -> heard += "error $t" }
        scanner.setOnCompletionListener { t -> heard += "done $t" }

        // setup with no formats fails, and the process call after it reaches none of the
        // listeners: the final list has no entry for timestamp 1.
        assertFalse(scanner.setup(emptyList()))
        scanner.process(1, code(ZxingFormat.PDF_417, "DAQ1"))
        assertFalse(scanner.isInitialized())

        assertTrue(scanner.setup(listOf(BarcodeFormat.PDF_417)))
        scanner.process(2, code(ZxingFormat.PDF_417, "DAQ2"))
        // Each processed frame gives two callbacks, success or error and then done, so heard grows
        // by two per frame.
        settle { heard.size == 2 }
        // only the formats set up are read
        scanner.process(3, code(ZxingFormat.QR_CODE, "QR3"))
        settle { heard.size == 4 }
        // A recycled bitmap cannot be read, so the scanner reports error and still reports done
        // for timestamp 4.
        scanner.process(4, code(ZxingFormat.PDF_417, "DAQ4").also { it.recycle() })
        settle { heard.size == 6 }
        // The timestamp passed to process comes back unchanged in each callback.
        assertEquals(listOf("success 2 [DAQ2]", "done 2", "success 3 []", "done 3", "error 4", "done 4"), heard)
    }

    /** A white 640×480 picture with the code drawn in its middle. */
    private fun code(format: ZxingFormat, text: String): Bitmap {
        // QR codes are requested 200 wide and others 400 wide, both 200 high, so either fits
        // inside the 640×480 picture.
        val matrix = MultiFormatWriter().encode(text, format, if (format == ZxingFormat.QR_CODE) 200 else 400, 200)
        return Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // Centres the matrix: for a 400×200 matrix, left is 120 and top is 140.
            val left = (640 - matrix.width) / 2
            val top = (480 - matrix.height) / 2
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix[x, y]) setPixel(left + x, top + y, Color.BLACK)
        }
    }

    /** The camera's NV21 frame of [picture]: its luminance, and neutral colour. */
    private fun frame(picture: Bitmap, timestamp: Long): Frame {
        val (w, h) = picture.width to picture.height
        // NV21 holds w×h luminance bytes followed by w×h/2 interleaved chroma bytes, 460800 bytes
        // in all for 640×480; filling with 128 leaves the chroma neutral.
        val nv21 = ByteArray(w * h * 3 / 2) { 128.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            val p = picture.getPixel(x, y)
            // Averages the channels and maps 0–255 into the range 16–235: white gives 16 +
            // 255·219/255 = 235 and black gives 16.
            nv21[y * w + x] = (16 + (Color.red(p) + Color.green(p) + Color.blue(p)) / 3 * 219 / 255).toByte()
        }
        return Frame(nv21, FrameMetadata(Size(w, h), timestamp))
    }

    /**
     * Processes a frame over its full size and waits until the client has released its pending
     * bitmap, which is how the tests know a frame is done.
     */
    private fun feed(client: BarcodeClient, frame: Frame) {
        client.process(frame, CameraSettings(), client.extractionArea(frame.metadata.size.width, frame.metadata.size.height))
        settle { client.pendingBitmaps.isEmpty() }
    }

    /** Scanning runs off the main thread; its listeners run on the main looper. */
    private fun settle(done: () -> Boolean) {
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so listener
        // callbacks run; the final assert fails with "timed out" if the condition never held.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }
}
