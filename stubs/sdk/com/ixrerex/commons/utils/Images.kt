// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.commons.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraSettings
import com.ixrerex.commons.camera.FrameMetadata

/** Converts an NV21 camera frame (Y plane, then interleaved V/U at half resolution) to ARGB. */
fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val luma = (data[y * width + x].toInt() and 0xFF) - 16
            val uv = width * height + (y / 2) * width + (x / 2) * 2
            val v = (data[uv].toInt() and 0xFF) - 128
            val u = (data[uv + 1].toInt() and 0xFF) - 128
            val c = 1.164f * luma.coerceAtLeast(0)
            val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
            val b = (c + 2.018f * u).toInt().coerceIn(0, 255)
            pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * Turns the frame upright, cuts out [area] (in upright coordinates, kept inside the frame) and
 * scales it by the camera settings' extraction scale.
 */
fun Bitmap.cropRotateScale(metadata: FrameMetadata, cameraSettings: CameraSettings, area: Rect): Bitmap {
    val upright = if (metadata.rotation % 360 == 0) this
    else Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(metadata.rotation.toFloat()) }, true)
    val crop = Rect(area).apply { if (!intersect(0, 0, upright.width, upright.height)) set(0, 0, upright.width, upright.height) }
    val scale = cameraSettings.extractionScale
    val matrix = Matrix().apply { postScale(scale, scale) }
    return Bitmap.createBitmap(upright, crop.left, crop.top, crop.width(), crop.height(), matrix, true)
}
