// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.plugins

import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface

/** A plug-in that reads camera frames. */
interface ExtractionPlugin {
    val version: String
    fun getExtractionClient(controller: Controller): ExtractionClient?
    fun getOverlay(mobileContext: MobileContext): Overlay?
}

/** A plug-in that adds a step of its own to a scan. */
interface ScanPartPlugin {
    fun getVersion(): String
    fun isUsable(controller: Controller): Boolean
    fun preload(controller: Controller)
    fun isApplicableFor(controller: Controller, scanPartModel: ScanPartModel): Boolean
    fun <T : ScanPartModel> getScanPart(
        controller: Controller, credential: IxrerexCredential, scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface,
    ): ScanPart<*>
    fun unload()
}
