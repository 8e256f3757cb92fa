// Stand-in for the chat SDK (not served by any registry): its global action bus, written from
// BasePresenter's use. Whoever calls invoke publishes an action to every current subscriber, on the
// caller's thread.
package com.zoyi.channel.plugin.android.global

import com.zoyi.channel.plugin.android.enumerate.ActionType
import rx.Observable
import rx.subjects.PublishSubject

object Action {
    private val bus = PublishSubject.create<ActionType>().toSerialized()

    fun observable(): Observable<ActionType> = bus

    operator fun invoke(actionType: ActionType) = bus.onNext(actionType)
}
