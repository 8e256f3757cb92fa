// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.scanpart

import android.app.Activity
import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel

/** A step of a scan, run on the scan's screen; [M] is what it is configured with. */
abstract class ScanPart<M : ScanPartModel>(val controller: Controller, val model: M) {
    abstract fun start(activity: Activity)
    abstract fun stop()
}
