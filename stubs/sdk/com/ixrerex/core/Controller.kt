// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core

import android.content.Context
import com.ixrerex.core.persistence.DataManager
import java.util.ServiceLoader

/** What the core hands a plug-in: the app context and the SDK's stored data. */
class Controller(val context: Context) {
    val dataManager = DataManager()
}

/** What an overlay draws on: the screen the scan runs in. */
class MobileContext(val context: Context)

/**
 * Hands out the implementation of a service interface that a plug-in declares in its
 * META-INF/services file, one instance per interface.
 */
object ServiceLocator {
    private val instances = mutableMapOf<Class<*>, Any>()

    @Synchronized
    fun <T : Any> getServiceImplementation(type: Class<T>): T = type.cast(
        instances.getOrPut(type) {
            ServiceLoader.load(type, type.classLoader).firstOrNull()
                ?: throw IllegalStateException("no implementation of ${type.name}")
        }
    )
}
