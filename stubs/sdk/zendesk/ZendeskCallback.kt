// Stand-in (see zendesk/Zendesk.kt): the SDK's callback and error types.
package com.zendesk.service

abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T)
    abstract fun onError(error: ErrorResponse)
}

class ErrorResponse(val status: Int, val reason: String, val url: String, val isHttpError: Boolean) {
    /**
     * Built from the reason, not the server's actual reply body.
     */
    val responseBody: String get() = """{"error":"$reason"}"""
    val responseBodyType: String get() = "application/json"

    override fun toString() = "ErrorResponse(status=$status, reason=$reason)"
}
