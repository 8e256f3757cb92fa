// Stand-in for the chat SDK (see com/zoyi/.../global/Action.kt): the coroutine scope of a presenter.
// Its work runs on the main thread; a failing child does not cancel the others; cancel() ends it.
package io.channel.plugin.android.base.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class PresenterScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
}
