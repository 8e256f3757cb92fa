/*
 * Each test starts from `cropView`. It writes a 40×20 PNG, creates the view with tag 7 through
 * `JavaScriptSide`, lays it out at 400×400 and waits with `settle` for the background load. The
 * tests then send props or commands through the view manager and read the results from the events
 * `JavaScriptSide` records. With no fixed ratio, the crop window covers the whole image, so saves
 * report 40×20, or 20×40 after a quarter turn.
 */
package ai.tain.reelso.aspectratiocrop

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.canhub.cropper.CropImageView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ViewManager
import device.Gpu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import reacthost.JavaScriptSide
import reacthost.ShadowArguments
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class AspectRatioCropViewManagerTest {
    @get:Rule val folder = TemporaryFolder()
    private val js by lazy { JavaScriptSide(ApplicationProvider.getApplicationContext<Application>()) }

    @Test
    fun propsLoadTheImageAndSetOrClearTheRatio() {
        val (manager, view) = cropView(JavaOnlyMap.of("keepAspectRatio", true, "cropAspectRatio", JavaOnlyMap.of("width", 3, "height", 2)))
        assertTrue(view.isFixAspectRatio)
        assertEquals(3 to 2, view.aspectRatio.first to view.aspectRatio.second)
        // the image is loaded, and the crop window keeps 3:2
        val cropped = view.getCroppedImage()!!
        assertEquals(3.0 / 2, cropped.width.toDouble() / cropped.height, 0.1)

        // a partial ratio clears it
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("cropAspectRatio", JavaOnlyMap.of("width", 3))))
        assertFalse(view.isFixAspectRatio)
        assertEquals(1 to 1, view.aspectRatio.first to view.aspectRatio.second)
    }

    @Test
    fun saveImageWritesTheCroppedFileAndSendsOnImageCrop() {
        val (manager, view) = cropView(JavaOnlyMap.of("keepAspectRatio", false))

        // The arguments are a quality of 80 and true; the saved file is a PNG, as the URI pattern
        // shows. The result comes back as "onImageCrop" on tag 7, and the file name ends in a
        // 36-character UUID.
        manager.receiveCommand(view, AspectRatioCropViewManager.SAVE_IMAGE_COMMAND, JavaOnlyArray.of(80, true))
        val saved = js.events.last()
        assertEquals(7 to "onImageCrop", saved.viewTag to saved.name)
        val uri = saved.data!!.getString("uri")!!
        assertTrue(uri, Regex("file://.*/cropped_image_[0-9a-f-]{36}\\.png").matches(uri))
        val file = BitmapFactory.decodeFile(uri.removePrefix("file://"))
        assertEquals(40 to 20, saved.data!!.getInt("width") to saved.data!!.getInt("height"))
        assertEquals(40 to 20, file.width to file.height)
        // Pixel (5, 10) lies in the left red half, and a PNG keeps the exact colour.
        assertEquals(Color.RED, file.getPixel(5, 10))

        // no arguments: a JPEG at the default quality
        manager.receiveCommand(view, AspectRatioCropViewManager.SAVE_IMAGE_COMMAND, null)
        assertTrue(js.events.last().data!!.getString("uri")!!.endsWith(".jpg"))

        // a quality that Bitmap.compress refuses: the save fails and says so
        manager.receiveCommand(view, AspectRatioCropViewManager.SAVE_IMAGE_COMMAND, JavaOnlyArray.of(150))
        assertTrue(js.events.last().data!!.getString("error")!!.startsWith("Failed to save image"))

        // nothing loaded: nothing to crop
        val (_, empty) = js.createView<CropImageView>("AspectRatioCropView", 8, JavaOnlyMap())
        manager.receiveCommand(empty, AspectRatioCropViewManager.SAVE_IMAGE_COMMAND, null)
        assertEquals(8, js.events.last().viewTag)
        assertTrue(js.events.last().data!!.hasKey("error"))
    }

    @Test
    fun rotateImageTurnsRightOrLeft() {
        val (manager, view) = cropView(JavaOnlyMap.of("keepAspectRatio", false))
        // With no arguments the view turns right by 90 degrees. Two left turns from 90 give -90,
        // which the view reports as 270.
        manager.receiveCommand(view, AspectRatioCropViewManager.ROTATE_IMAGE_COMMAND, null)
        assertEquals(90, view.rotatedDegrees)
        manager.receiveCommand(view, AspectRatioCropViewManager.ROTATE_IMAGE_COMMAND, JavaOnlyArray.of(false))
        manager.receiveCommand(view, AspectRatioCropViewManager.ROTATE_IMAGE_COMMAND, JavaOnlyArray.of(false))
        assertEquals(270, view.rotatedDegrees)
        // After the 270-degree turn the 40×20 image saves as 20×40.
        manager.receiveCommand(view, AspectRatioCropViewManager.SAVE_IMAGE_COMMAND, JavaOnlyArray.of(90, true))
        assertEquals(20 to 40, js.events.last().data!!.let { it.getInt("width") to it.getInt("height") })
    }

    @Test
    fun cropCompleteSendsTheUriAndRect() {
        val (_, view) = cropView(JavaOnlyMap.of("keepAspectRatio", false))
        // the library's defaults: a JPEG in the cache, through its file provider
        view.croppedImageAsync()
        settle()
        val done = js.events.last().data!!
        assertEquals(listOf(0, 0, 40, 20), listOf("x", "y", "width", "height").map { done.getInt(it) })
        assertTrue(File(done.getString("uri")!!.removePrefix("file://")).length() > 0)
    }

    /** A crop view showing a 40×20 image (left half red, right half blue), laid out 400×400. */
    private fun cropView(props: JavaOnlyMap): Pair<ViewManager<CropImageView, *>, CropImageView> {
        Gpu.answerMaxTextureSize()
        val image = File(folder.root, "photo.png")
        // Blue everywhere, then red in columns 0 to 19, so the left half is red and the right half
        // blue.
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            for (x in 0 until 20) for (y in 0 until 20) setPixel(x, y, Color.RED)
        }
        // PNG at quality 100, so the source pixels are exact.
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        props.putString("sourceUrl", Uri.fromFile(image).toString())
        // Tag 7 is the view tag the event checks expect.
        val created = js.createView<CropImageView>("AspectRatioCropView", 7, props)
        val view = created.second
        // Measuring and laying out at exactly 400×400 gives the view a size before it loads and
        // places its crop window.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 400)
        settle()
        return created
    }

    /** The cropper loads and crops on background threads and answers on the main looper. */
    private fun settle() = repeat(50) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}
