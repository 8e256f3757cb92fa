/*
 * Gives presenters a base that reacts to global actions and runs coroutines that are torn down
 * together. Each ActionType from the action stream is forwarded to handleAction, which subclasses
 * override. The launch and launchIn helpers start jobs in presenterScope and can bind them to a
 * BindAction. release clears bindings, cancels the scope and ends the subscription.
 */
package io.channel.plugin.android.base.presenter

import com.zoyi.channel.plugin.android.bind.BindAction
import com.zoyi.channel.plugin.android.bind.BinderCollection
import com.zoyi.channel.plugin.android.bind.BinderController
import com.zoyi.channel.plugin.android.bind.JobBinder
import com.zoyi.channel.plugin.android.enumerate.ActionType
import com.zoyi.channel.plugin.android.global.Action

import io.channel.plugin.android.base.contract.BasePresenterContract

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

abstract class BasePresenter : BasePresenterContract, BinderController {
    @Deprecated("Will be removed")
    override val binderCollection = BinderCollection()

    /**
     * Subscribes at construction, so actions arrive until release unsubscribes.
     */
    private val subscription = Action.observable().subscribe { actionType ->
        handleAction(actionType)
    }

    internal val presenterScope: PresenterScope by lazy { PresenterScope() }

    protected open fun handleAction(actionType: ActionType) {
        // ignored: for override
    }

    override fun release() {
        unbindAll()
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }

    override fun unbindAll() {
        super.unbindAll()
        // Cancels every coroutine started through the scope; because the scope is lazy, this
        // creates it if it was never used.
        presenterScope.cancel()
    }

    internal fun <T> Flow<T>.launchIn(scope: PresenterScope, action: BindAction? = null) {
        // Typed as CoroutineScope so the library launchIn is called, not this one
        val job = launchIn(scope as CoroutineScope)
        action?.let { job.bindAction(action) }
    }

    internal fun PresenterScope.launch(
        action: BindAction? = null,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ) {
        // The positional context argument doesn't fit the action parameter, so this calls the
        // library launch.
        val job = launch(context, start, block)
        action?.let { job.bindAction(action) }
    }

    private fun Job.bindAction(action: BindAction) {
        JobBinder(this).bind(this@BasePresenter, action)
    }
}
