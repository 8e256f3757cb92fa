/*
 * Checks how the module behaves when it is called before initialisation. `getHelp` reports an
 * error of type "exception" through its error callback. `createRequest` throws
 * `NullPointerException` from the call itself, and neither callback reports it.
 */
package ai.tain.reelso

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import reacthost.JavaScriptSide
import reacthost.ShadowArguments

/** Its own sandbox (another instrumentation config), so the SDK has not been initialised here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["zendesk.support"])
class ZendeskBeforeInitTest {
    @Test
    fun callsBeforeInitHaveNoProvider() {
        val module = JavaScriptSide(ApplicationProvider.getApplicationContext<Application>())
            .module<ZendeskSupportModule>("RNZendeskSupportModule")
        // Holds the single argument of the error callback; the cast below fails if the callback
        // never ran.
        var error: Any? = null
        module.getHelp("en", Callback { }, Callback { error = it.single() })
        assertEquals("exception", (error as ReadableMap).getString("type"))
        assertThrows(NullPointerException::class.java) {
            module.createRequest("s", "d", JavaOnlyMap(), null, null, Callback { }, Callback { })
        }
    }
}
