// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.commons.log

object Log {
    private const val TAG = "Ixrerex"

    fun d(message: String) = android.util.Log.d(TAG, message)
    fun w(tag: String, message: String) = android.util.Log.w(tag, message)
    fun e(tag: String, message: String) = android.util.Log.e(tag, message)
    fun printStackTrace(throwable: Throwable) = android.util.Log.e(TAG, throwable.toString(), throwable)
}
