// Stand-in for React Native's JavaScript side, which cannot run on the JVM. It does what the JS
// engine and the native bridge would: builds the React context and the project's package, calls
// module methods with RN's pure-Java maps and arrays, and hands back what a promise settles with.
// ShadowArguments stands in for Arguments.createMap/createArray, whose native maps need the bridge's
// C++ libraries: it gives RN's pure-Java JavaOnlyMap and JavaOnlyArray instead.
package reacthost

import ai.tain.reelso.ReelsoPackage
import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class JavaScriptSide(application: Application) {
    val reactContext = BridgeReactContext(application)
    val reactPackage = ReelsoPackage()

    /** The native module JavaScript knows as [name], as the package creates it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T =
        reactPackage.createNativeModules(reactContext).first { it.name == name } as T

    /** Runs [call] with a promise and gives back what it resolved with (or the rejection). */
    fun await(call: (Promise) -> Unit): Settled {
        var settled: Settled? = null
        call(PromiseImpl({ settled = Settled(it.firstOrNull(), null) }, { settled = Settled(null, it.firstOrNull()) }))
        return checkNotNull(settled) { "the promise did not settle" }
    }

    data class Settled(val value: Any?, val error: Any?)
}

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}
