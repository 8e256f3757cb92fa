package com.ixrerex.core.extraction.barcode.model

import com.google.mlkit.vision.barcode.common.Barcode as VisionBarcode

/** A decoded barcode; two are the same when their raw values are. */
data class Barcode(val rawValue: String)

/** The distinct barcodes an extraction has found so far. */
class BarcodeDataModel {
    val barcodes: MutableList<Barcode> = mutableListOf()
}

enum class BarcodeFormat {
    PDF_417,
    QR_CODE;

    fun asVisionFormat(): Int = when (this) {
        PDF_417 -> VisionBarcode.FORMAT_PDF417
        QR_CODE -> VisionBarcode.FORMAT_QR_CODE
    }
}
