// Stand-in for the chat SDK (see com/zoyi/.../global/Action.kt): what every presenter offers its screen.
package io.channel.plugin.android.base.contract

interface BasePresenterContract {
    fun release()

    fun unbindAll()
}
