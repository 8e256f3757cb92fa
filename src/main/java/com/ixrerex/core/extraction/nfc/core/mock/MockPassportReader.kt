/*
 * Serves a passport read from results held in a MockConfig, looked up by the ReadState that
 * matches each step, and hands steps with no entry to the real NfcPassportReader. Every hit goes
 * through MockConfig.get, which sleeps 200 ms before it returns. The constructor asserts that
 * service and accessSpec are non-null, so passing null throws before any read. Hash checks get
 * special handling: one configured result is split into one result per hash entry.
 */
package com.ixrerex.core.extraction.nfc.core.mock

import com.ixrerex.core.extraction.nfc.core.LDSProviderInterface
import com.ixrerex.core.extraction.nfc.core.communication.NfcPassportReader
import com.ixrerex.core.extraction.nfc.core.communication.TagAccessSpec
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.data.ReadState
import com.ixrerex.core.extraction.nfc.core.data.Verdict
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel

import java.io.IOException
import java.util.SortedMap

import net.sf.scuba.smartcards.CardServiceException

import org.jmrtd.PassportService

/**
 * Passport reader that returns the results preconfigured in a [MockConfig] for each read step
 * and falls back to the real reader for steps without a configured result.
 */
class MockPassportReader(private val mConfig: MockConfig, service: PassportService?, accessSpec: TagAccessSpec?) : NfcPassportReader(service!!, accessSpec!!) {
    /**
     * Always null, whatever the config holds, so callers see no MRZ string from this reader.
     */
    override val mrzString: String?
        get() = null

    override fun doBAC(): ReadResult? {
        // MockConfig.add only stores non-null results, so a key present here normally maps to a
        // result. The containsKey test is what decides between the mock and the real chip.
        return if (mConfig.containsKey(ReadState.BAC_CHECK)) {
            mConfig[ReadState.BAC_CHECK]!!
        } else super.doBAC()
    }

    /**
     * All three readLDS overloads share the single READ_LDS entry, so ldsInterface and
     * downloadFaceImage have no effect when it is configured.
     */
    override fun readLDS(ldsInterface: LDSProviderInterface, downloadFaceImage: Boolean): ReadResult? {
        return if (mConfig.containsKey(ReadState.READ_LDS)) {
            mConfig[ReadState.READ_LDS]!!
        } else super.readLDS(ldsInterface, downloadFaceImage)
    }

    @Throws(CardServiceException::class)
    override fun readLDS(downloadFaceImage: Boolean): ReadResult? {
        return if (mConfig.containsKey(ReadState.READ_LDS)) {
            mConfig[ReadState.READ_LDS]!!
        } else super.readLDS(downloadFaceImage)
    }

    @Throws(CardServiceException::class)
    override fun readLDS(): ReadResult? {
        return if (mConfig.containsKey(ReadState.READ_LDS)) {
            mConfig[ReadState.READ_LDS]!!
        } else super.readLDS()
    }

    @Throws(CardServiceException::class)
    override fun open(): ReadResult? {
        // The INIT entry replaces opening the real connection, so later fallback steps may run
        // against a service that was never opened.
        return if (mConfig.containsKey(ReadState.INIT)) {
            mConfig[ReadState.INIT]!!
        } else super.open()
    }

    override fun hasActiveAuth(): ReadResult? {
        return if (mConfig.containsKey(ReadState.ACTIVE_AUTH_CHECK)) {
            mConfig[ReadState.ACTIVE_AUTH_CHECK]!!
        } else super.hasActiveAuth()
    }

    override fun checkDSC(): ReadResult? {
        return if (mConfig.containsKey(ReadState.PASSIVE_AUTH_DSC_CHECK)) {
            mConfig[ReadState.PASSIVE_AUTH_DSC_CHECK]!!
        } else super.checkDSC()
    }

    @Throws(IOException::class)
    override fun checkHashes(): List<ReadResult?> {
        // The configured result's data must be a SortedMap with Int keys and Verdict values.
        // Otherwise the casts throw ClassCastException. Entries are emitted in ascending key
        // order, so data {1: v1, 3: v2} gives two results carrying keys 1 and 3. Null data gives
        // an empty list and does not fall back to super.
        return if (mConfig.containsKey(ReadState.PASSIVE_AUTH_HASH_CHECK)) {
            val list: MutableList<ReadResult?> = ArrayList()
            val hashState = mConfig[ReadState.PASSIVE_AUTH_HASH_CHECK]
            if (hashState!!.data != null) {
                for ((key, value) in hashState.data!! as SortedMap<*, *>) {
                    list.add(ReadResult(ReadState.PASSIVE_AUTH_HASH_CHECK, value as Verdict, key as Int?))
                }
            }
            list
        } else {
            super.checkHashes()
        }
    }

    /**
     * When the entry exists, certificateModel is ignored.
     */
    override fun checkTrustAnchor(certificateModel: CertificateModel): ReadResult? {
        return if (mConfig.containsKey(ReadState.PASSIVE_AUTH_ROOT_CERT_CHECK)) {
            mConfig[ReadState.PASSIVE_AUTH_ROOT_CERT_CHECK]!!
        } else super.checkTrustAnchor(certificateModel)
    }

    override fun doActiveAuth(): ReadResult? {
        // Always throws, with no config lookup and no fallback, so a flow that reaches active
        // authentication fails on this reader.
        throw RuntimeException("not yet implemented!")
    }

    override fun downloadImage(): ReadResult? {
        return if (mConfig.containsKey(ReadState.FACE_IMAGE)) {
            mConfig[ReadState.FACE_IMAGE]!!
        } else super.downloadImage()
    }

    override fun getPassportDataDetails(): ReadResult? {
        // ADDITIONAL_DATA stands in for the passport detail result, whose data a caller would
        // expect to be a PassportDataDetails.
        return if (mConfig.containsKey(ReadState.ADDITIONAL_DATA)) {
            mConfig[ReadState.ADDITIONAL_DATA]!!
        } else super.getPassportDataDetails()
    }
}
