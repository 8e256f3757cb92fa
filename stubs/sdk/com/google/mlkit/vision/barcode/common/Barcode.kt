// Stand-in for ML Kit's barcode API (see vision/barcode/BarcodeScanning.kt): a decoded barcode.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_QR_CODE = 0x0100
        const val FORMAT_PDF417 = 0x0800
    }
}
