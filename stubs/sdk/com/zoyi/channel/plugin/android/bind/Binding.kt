// Stand-in for the chat SDK (see global/Action.kt): binding work to what it was started for. A
// controller keeps at most one binder for each BindAction: binding again for the same action unbinds
// the earlier one, and unbindAll unbinds them all. A JobBinder unbinds by cancelling its job.
package com.zoyi.channel.plugin.android.bind

import kotlinx.coroutines.Job

/** What a piece of work was started for. */
enum class BindAction {
    FETCH,
    REFRESH,
    SEND,
}

interface Binder {
    fun unbind()
}

class BinderCollection {
    private val binders = mutableMapOf<BindAction, Binder>()

    @Synchronized
    fun bind(action: BindAction, binder: Binder) {
        binders.put(action, binder)?.takeIf { it !== binder }?.unbind()
    }

    @Synchronized
    fun unbindAll() {
        binders.values.forEach(Binder::unbind)
        binders.clear()
    }
}

interface BinderController {
    val binderCollection: BinderCollection

    fun unbindAll() = binderCollection.unbindAll()
}

class JobBinder(private val job: Job) : Binder {
    fun bind(controller: BinderController, action: BindAction) = controller.binderCollection.bind(action, this)

    override fun unbind() = job.cancel()
}
