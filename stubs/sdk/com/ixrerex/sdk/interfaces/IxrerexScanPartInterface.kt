// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.sdk.interfaces

/** The app's side of a scan step: told how it goes and how it ends. */
interface IxrerexScanPartInterface {
    fun onProgress(update: Any)
    fun onCompleted(result: Any)
    fun onFailed(error: Throwable)
}
