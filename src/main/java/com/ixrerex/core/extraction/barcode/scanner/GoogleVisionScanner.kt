/*
 * Wraps an ML Kit barcode scanner behind BarcodeScannerInterface. setup builds a client for the
 * given formats, and process submits a bitmap tagged with a caller timestamp. Each task callback
 * passes that timestamp back to the matching registered listener: success maps ML Kit barcodes to
 * model Barcodes, failure forwards the exception, and completion reports the timestamp alone. Set
 * the listeners before calling process, since a missing listener is simply skipped.
 */
package com.ixrerex.core.extraction.barcode.scanner

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.ixrerex.commons.log.Log
import com.ixrerex.core.extraction.barcode.model.Barcode
import com.ixrerex.core.extraction.barcode.model.BarcodeFormat
import com.google.mlkit.vision.barcode.common.Barcode as VisionBarcode

class GoogleVisionScanner: BarcodeScannerInterface {

    private var scanner: BarcodeScanner? = null

    private var successListener: ((Long, List<Barcode>) -> Unit)? = null
    private var errorListener: ((Long, Exception) -> Unit)? = null
    private var completionListener: ((Long) -> Unit)? = null

    override fun setup(formats: List<BarcodeFormat>): Boolean {
        if (formats.isEmpty()) {
            Log.w("GoogleVisionScanner", "Please provide at least one format!")
            return false
        }

        // The first format is the required argument of setBarcodeFormats and the rest are passed
        // as varargs; for example, [PDF_417, QR_CODE] gives primary PDF_417 and secondary
        // [QR_CODE].
        val primaryFormat = formats.first().asVisionFormat()
        val secondaryFormats = if (formats.size > 1) {
            formats.drop(1).map(BarcodeFormat::asVisionFormat).toIntArray()
        } else {
            intArrayOf(0)
        }

        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(primaryFormat, *secondaryFormats)
            .build()

        try {
            // If creating the client throws, setup returns false and scanner keeps its previous
            // value. Otherwise the previous client is closed once the new one replaces it.
            scanner = BarcodeScanning.getClient(options).also { scanner?.close() }
        } catch (e: Exception) {
            Log.printStackTrace(e)
            return false
        }

        return true
    }

    override fun destroy() {
        scanner?.close()
        scanner = null
    }

    /**
     * Ready exactly while a client exists, that is, after a successful setup and before destroy.
     */
    override fun isInitialized() = scanner != null

    override fun setOnSuccessListener(onSuccess: (Long, List<Barcode>) -> Unit) {
        successListener = onSuccess
    }

    override fun setOnErrorListener(onError: (Long, Exception) -> Unit) {
        errorListener = onError
    }

    override fun setOnCompletionListener(onCompletion: (Long) -> Unit) {
        completionListener = onCompletion
    }

    override fun process(timestamp: Long, bitmap: Bitmap) {
        if (scanner == null) {
            Log.w("GoogleVisionScanner", "Make sure to call setup(...) before processing.")
            return
        }

        // A rotation of 0 degrees is passed, so the bitmap is scanned in the orientation it was
        // given.
        val image = InputImage.fromBitmap(bitmap, 0)

        // The results arrive asynchronously, and the captured timestamp is the only thing linking
        // a result back to its frame.
        scanner!!.process(image)
            .addOnSuccessListener { barcodes -> onSuccess(timestamp, barcodes) }
            .addOnFailureListener { e -> errorListener?.invoke(timestamp, e) }
            .addOnCompleteListener { completionListener?.invoke(timestamp) }
    }

    private fun onSuccess(timestamp: Long, barcodes: List<VisionBarcode>) {
        // Barcodes with no raw value are dropped, so the listener can receive an empty list even
        // when ML Kit detected something.
        successListener?.invoke(timestamp, barcodes.mapNotNull { barcode -> barcode.rawValue?.let { Barcode(it) } })
    }
}
