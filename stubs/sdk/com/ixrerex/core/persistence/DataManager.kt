// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.persistence

/** The SDK's stored data: one instance of each model type, made on first use. */
class DataManager {
    private val models = mutableMapOf<Class<*>, Any>()

    @Synchronized
    operator fun <T : Any> get(type: Class<T>): T = type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
}
