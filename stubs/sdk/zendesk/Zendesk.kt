// Stand-in for the help-center/ticket support SDK (zendesk.core, zendesk.support, com.zendesk.service),
// which no registry here serves: only the classes and members ZendeskSupportModule calls, written from
// those calls. The work is done against supportserver.SupportServer for the URL given to init.
// Callbacks are answered before the call returns.
package zendesk.core

import android.content.Context
import supportserver.SupportServer

class JwtIdentity(val token: String?)

object Zendesk {
    internal var server: SupportServer? = null
        private set
    internal var identity: JwtIdentity? = null
        private set

    fun init(context: Context, url: String, appId: String, clientId: String) {
        server = SupportServer.at(url)
    }

    fun setIdentity(identity: JwtIdentity) {
        this.identity = identity
    }
}
