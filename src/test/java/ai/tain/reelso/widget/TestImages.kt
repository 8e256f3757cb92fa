package ai.tain.reelso.widget

import android.graphics.Bitmap
import java.io.File

/** Writes a [width]×[height] PNG of one [color] into [folder], for the image server to serve. */
fun writePng(folder: File, name: String, color: Int, width: Int = 60, height: Int = 40) {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    File(folder, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
