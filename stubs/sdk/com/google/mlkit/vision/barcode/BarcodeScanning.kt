// Stand-in for ML Kit's barcode API, which is served but needs Android native code that can't run
// on the JVM: only the members GoogleVisionScanner calls. Decoding is handed on to ZXing; results come
// back through play-services-tasks' Task, as ML Kit does (listeners run on the main thread).
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors
import com.google.zxing.BarcodeFormat as ZxingFormat

/**
 * Decodes an upright copy of the image with ZXing's multi-barcode reader on one background thread
 * and returns a Task of Barcodes, or an empty list when none is found.
 */
class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = moreFormats.fold(format) { all, it -> all or it }
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options)
}

private class ZxingBarcodeScanner(options: BarcodeScannerOptions) : BarcodeScanner {
    private val executor = Executors.newSingleThreadExecutor()
    private val formats = FORMATS.filterKeys { options.formats == Barcode.FORMAT_ALL_FORMATS || options.formats and it != 0 }

    override fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(executor) {
        val bitmap = image.uprightBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats.values.toList(), DecodeHintType.TRY_HARDER to true)
        try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).map {
                Barcode(it.text, formats.entries.first { format -> format.value == it.barcodeFormat }.key)
            }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    override fun close() = executor.shutdown()

    companion object {
        // Only QR and PDF417 are decoded, even under FORMAT_ALL_FORMATS, unlike ML Kit, which
        // reads every format it supports.
        private val FORMATS = mapOf(Barcode.FORMAT_QR_CODE to ZxingFormat.QR_CODE, Barcode.FORMAT_PDF417 to ZxingFormat.PDF_417)
    }
}
