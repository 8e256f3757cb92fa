package com.ixrerex.core.extraction.nfc.core

import android.app.Activity
import android.content.Context
import com.ixrerex.core.extraction.nfc.core.communication.TagAccessSpec
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import com.ixrerex.core.model.SubscriberWithUpdate

/**
 * Runs NFC reader mode for a scan: once started on an activity, a passport tag that comes into the
 * field is read with [tagAccessSpec] and checked against [certificateModel], and [subscriber] hears
 * how the read goes.
 */
interface NfcControllerInterface {
    var certificateModel: CertificateModel?
    var tagAccessSpec: TagAccessSpec?
    var subscriber: SubscriberWithUpdate<ReadResult, ReadResult>?

    fun hasNfcFeature(context: Context): Boolean
    fun isNfcEnabled(context: Context): Boolean
    fun start(caller: Activity?)
    fun stop()
    fun setEnabled(active: Boolean)
}
