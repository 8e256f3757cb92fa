/*
 * Checks BasePresenter under Robolectric: global Action objects reach handleAction until release.
 * Work launched in presenterScope under a BindAction is cancelled when the same action is bound
 * again or when unbindAll runs. The main looper is idled after each step so launched work gets to
 * run.
 */
package io.channel.plugin.android.base.presenter

import android.os.Looper
import com.zoyi.channel.plugin.android.bind.BindAction
import com.zoyi.channel.plugin.android.enumerate.ActionType
import com.zoyi.channel.plugin.android.global.Action
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasePresenterTest {
    /** A screen's presenter: records global actions and what its bound work does. */
    private class ChatPresenter : BasePresenter() {
        val actions = mutableListOf<ActionType>()
        val log = mutableListOf<String>()
        /**
         * One extra buffer slot lets tryEmit hand a message to the collector without suspending.
         */
        val messages = MutableSharedFlow<String>(extraBufferCapacity = 1)

        override fun handleAction(actionType: ActionType) {
            actions += actionType
        }

        /**
         * Suspends until cancelled, so the finally block logs exactly when the bound job ends.
         */
        fun fetch(name: String) = presenterScope.launch(BindAction.FETCH) {
            log += "$name started"
            try {
                awaitCancellation()
            } finally {
                log += "$name cancelled"
            }
        }

        fun listen() = messages.onEach { log += "got $it" }.launchIn(presenterScope, BindAction.REFRESH)
    }

    @Test
    fun actionsArriveUntilReleaseAndBoundWorkEndsWithUnbindAll() {
        val presenter = ChatPresenter()
        // Creating an Action delivers it to presenters not yet released, as the last assertion
        // shows.
        Action(ActionType.USER_UPDATED)

        presenter.fetch("first")
        presenter.listen()
        idle()
        presenter.messages.tryEmit("hello").also { idle() }
        // binding again for the same action unbinds the earlier work
        presenter.fetch("second")
        idle()
        // The second job starts before the first logs its cancellation.
        assertEquals(listOf("first started", "got hello", "second started", "first cancelled"), presenter.log)

        presenter.unbindAll()
        idle()
        // After unbindAll the collector is gone, so "late" is not logged.
        presenter.messages.tryEmit("late").also { idle() }
        assertEquals("second cancelled", presenter.log.last())
        // the scope stays cancelled: later work is cancelled at once
        presenter.fetch("third")
        idle()
        assertEquals("second cancelled", presenter.log.last())

        Action(ActionType.LOCALE_CHANGED)
        presenter.release()
        // A second release is allowed and changes nothing.
        presenter.release()
        Action(ActionType.SOCKET_CONNECTED)
        assertEquals(listOf(ActionType.USER_UPDATED, ActionType.LOCALE_CHANGED), presenter.actions)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
