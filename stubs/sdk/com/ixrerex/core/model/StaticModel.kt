// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.model

/** A model the core configures clients and scan parts with. */
interface StaticModel

/** Receives the updates and the final result of a piece of work. */
interface SubscriberWithUpdate<R, U> {
    fun onUpdate(update: U)
    fun onResult(result: R)
    fun onError(error: Throwable)
}
