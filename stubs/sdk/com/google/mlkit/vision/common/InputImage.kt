// Stand-in for ML Kit's barcode API (see vision/barcode/BarcodeScanning.kt): an image to scan.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(private val bitmap: Bitmap, val rotationDegrees: Int) {
    /** The bitmap turned by [rotationDegrees], as the scanner reads it. */
    fun uprightBitmap(): Bitmap = if (rotationDegrees % 360 == 0) bitmap
    else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)

    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
