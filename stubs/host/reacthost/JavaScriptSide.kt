// Stand-in for React Native's JavaScript side, which cannot run on the JVM. It does what the JS
// engine and the native bridge would: builds the React context and the project's package, calls
// module methods with RN's pure-Java maps and arrays, hands back what a promise settles with, and
// receives the events native views send (what RCTEventEmitter would pass on to JS handlers).
// ShadowArguments stands in for Arguments.createMap/createArray, whose native maps need the bridge's
// C++ libraries: it gives RN's pure-Java JavaOnlyMap and JavaOnlyArray instead.
package reacthost

import ai.tain.reelso.ReelsoPackage
import android.app.Application
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class JavaScriptSide(application: Application) {
    data class Event(val viewTag: Int, val name: String, val data: WritableMap?)

    /** The events JavaScript has received, oldest first. */
    val events = mutableListOf<Event>()

    private val eventEmitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            events += Event(targetTag, eventName, event)
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
    }

    val reactContext = object : BridgeReactContext(application) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            if (jsInterface == RCTEventEmitter::class.java) eventEmitter as T else super.getJSModule(jsInterface)
    }
    val reactPackage = ReelsoPackage()

    /** The native module JavaScript knows as [name], as the package creates it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T =
        reactPackage.createNativeModules(reactContext).first { it.name == name } as T

    /** A view of the view manager JavaScript knows as [name], created as the UI manager does. */
    @Suppress("UNCHECKED_CAST")
    fun <V : View> createView(name: String, tag: Int, props: JavaOnlyMap): Pair<ViewManager<V, *>, V> {
        val manager = reactPackage.createViewManagers(reactContext).first { it.name == name } as ViewManager<V, *>
        val view = manager.createView(tag, ThemedReactContext(reactContext, reactContext), null, null, JSResponderHandler())
        manager.updateProperties(view, ReactStylesDiffMap(props))
        return manager to view
    }

    /**
     * Runs [call] with a promise and gives back what it resolved with, or the error JavaScript gets
     * for a rejection: its code and message, in a pure-Java map where PromiseImpl would build a native one.
     */
    fun await(call: (Promise) -> Unit): Settled {
        var settled: Settled? = null
        call(object : PromiseImpl({ settled = Settled(it.firstOrNull(), null) }, null) {
            override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
                settled = Settled(null, JavaOnlyMap.of("code", code, "message", message ?: throwable?.message))
            }
        })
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
