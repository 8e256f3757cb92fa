/*
 * Supplies the barcode extraction pieces to the plugin host: a BarcodeClient running an ML Kit
 * scanner, and a JVisionOverlay with center crop on, matching the center-crop extraction area
 * BarcodeClient enables.
 */
package com.ixrerex.core.extraction.barcode

import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.barcode.extraction.BarcodeClient
import com.ixrerex.core.extraction.barcode.model.BarcodeDataModel
import com.ixrerex.core.extraction.barcode.scanner.GoogleVisionScanner
import com.ixrerex.core.overlay.JVisionOverlay
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.plugins.ExtractionPlugin

class BarcodePlugin: ExtractionPlugin {
    override val version: String = "4.11.0 (1)"

    override fun getExtractionClient(controller: Controller): ExtractionClient? {
        // Each call builds a new client, scanner and data model, so clients share no barcode
        // state.
        return BarcodeClient(controller.context, GoogleVisionScanner(), BarcodeDataModel())
    }

    override fun getOverlay(mobileContext: MobileContext): Overlay? {
        return JVisionOverlay(mobileContext).apply {
            useCenterCrop = true
        }
    }

}
