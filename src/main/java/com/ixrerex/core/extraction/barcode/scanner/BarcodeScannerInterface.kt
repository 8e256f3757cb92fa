package com.ixrerex.core.extraction.barcode.scanner

import android.graphics.Bitmap
import com.ixrerex.core.extraction.barcode.model.Barcode
import com.ixrerex.core.extraction.barcode.model.BarcodeFormat

/**
 * A barcode scanner: set up for some formats, then handed bitmaps; what it finds in each comes back
 * through the listeners under the timestamp it was given with.
 */
interface BarcodeScannerInterface {
    fun setup(formats: List<BarcodeFormat>): Boolean
    fun destroy()
    fun isInitialized(): Boolean
    fun setOnSuccessListener(onSuccess: (Long, List<Barcode>) -> Unit)
    fun setOnErrorListener(onError: (Long, Exception) -> Unit)
    fun setOnCompletionListener(onCompletion: (Long) -> Unit)
    fun process(timestamp: Long, bitmap: Bitmap)
}
