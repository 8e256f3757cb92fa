// Stand-in for the chat SDK (see global/Action.kt): the kinds of global action.
package com.zoyi.channel.plugin.android.enumerate

enum class ActionType {
    LOCALE_CHANGED,
    USER_UPDATED,
    SOCKET_CONNECTED,
    SOCKET_DISCONNECTED,
}
