package com.ixrerex.core.extraction.nfc.core.mock

import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.data.ReadState

import java.util.HashMap

class MockConfig : HashMap<ReadState?, ReadResult?>() {
    fun add(rr: ReadResult?) {
        // Keyed by the result's state, so a later result for the same state replaces the earlier
        // one. Null results are ignored.
        if (rr != null) this[rr.state] = rr
    }

    // Simulates the latency of a real chip read before returning the configured result
    override operator fun get(key: ReadState?): ReadResult? {
        try {
            Thread.sleep(200)
        } catch (e: InterruptedException) {
            // The exception is swallowed, so the thread's interrupt flag stays cleared.
            e.printStackTrace()
        }
        return super.get(key)
    }
}
