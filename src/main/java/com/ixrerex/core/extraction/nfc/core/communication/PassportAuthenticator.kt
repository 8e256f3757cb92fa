package com.ixrerex.core.extraction.nfc.core.communication

import com.ixrerex.commons.log.Log
import com.ixrerex.core.extraction.nfc.core.PassportFactory
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.data.ReadState
import com.ixrerex.core.extraction.nfc.core.data.Verdict
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import com.ixrerex.core.model.SubscriberWithUpdate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reads and checks one passport off the main thread. Each step's result goes to the subscribers
 * as an update; the read stops early when the chip can't be opened, BAC fails or the LDS can't be
 * read, and ends with a FINISHED result (SUCCESS when no step failed). [cancel] stops it between
 * steps; a cancelled read reports nothing more.
 */
class PassportAuthenticator(
    private val certificateModel: CertificateModel,
    private val factory: PassportFactory,
    private val accessSpec: TagAccessSpec,
) {
    private val subscribers = CopyOnWriteArrayList<SubscriberWithUpdate<ReadResult, ReadResult>>()
    private var thread: Thread? = null

    @Volatile
    private var cancelled = false

    val isRunning: Boolean get() = thread?.isAlive == true

    fun subscribe(subscriber: SubscriberWithUpdate<ReadResult, ReadResult>) {
        subscribers += subscriber
    }

    fun unsubscribe(subscriber: SubscriberWithUpdate<ReadResult, ReadResult>) {
        subscribers -= subscriber
    }

    fun start() {
        thread = Thread(::read, "passport-read").also { it.start() }
    }

    fun cancel() {
        cancelled = true
        thread?.interrupt()
    }

    private fun read() {
        try {
            val reader = factory.create(accessSpec)
            val results = mutableListOf<ReadResult>()
            fun step(vararg stepResults: ReadResult?): Boolean {
                if (cancelled) return false
                stepResults.filterNotNull().forEach { result ->
                    results += result
                    subscribers.forEach { it.onUpdate(result) }
                }
                return stepResults.none { it?.verdict == Verdict.FAILURE }
            }
            val readable = step(reader.open()) && step(reader.doBAC()) && step(reader.readLDS())
            if (readable) {
                step(*reader.checkHashes().toTypedArray())
                step(reader.checkDSC())
                step(reader.checkTrustAnchor(certificateModel))
                step(reader.hasActiveAuth())
                step(reader.getPassportDataDetails())
                step(reader.downloadImage())
            }
            if (cancelled) return
            val failed = results.any { it.verdict == Verdict.FAILURE }
            val finished = ReadResult(ReadState.FINISHED, if (failed) Verdict.FAILURE else Verdict.SUCCESS, results.toList())
            subscribers.forEach { it.onResult(finished) }
        } catch (e: Exception) {
            Log.printStackTrace(e)
            if (!cancelled) subscribers.forEach { it.onError(e) }
        }
    }
}
