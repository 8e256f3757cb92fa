/*
 * Hands the NFC controller everything one read needs: the BAC key from the model's MRZ, the shared
 * certificate model and itself as subscriber. Each progress update, final result or error is then
 * forwarded to the app's scan part interface as progress, completion or failure.
 */
package com.ixrerex.core.extraction.nfc.scanpart

import android.app.Activity
import com.ixrerex.core.Controller
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.extraction.nfc.core.communication.TagAccessSpec
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface

/**
 * The NFC step of a scan: reads the chip of the document whose MRZ the model holds, and passes how
 * it goes on to the app.
 */
class NfcScanPart(
    controller: Controller,
    val credential: IxrerexIDCredential,
    model: PhysicalIdScanPartModel,
    private val scanPartInterface: IxrerexScanPartInterface,
    private val nfcController: NfcControllerInterface,
) : ScanPart<PhysicalIdScanPartModel>(controller, model), SubscriberWithUpdate<ReadResult, ReadResult> {

    /**
     * All three fields are set before `start`. The cast throws `ClassCastException` when the
     * model's document data is not MRZ data.
     */
    override fun start(activity: Activity) {
        nfcController.tagAccessSpec = TagAccessSpec(model.documentData as MrzDataModel)
        nfcController.certificateModel = controller.dataManager[CertificateModel::class.java]
        nfcController.subscriber = this
        nfcController.start(activity)
    }

    override fun stop() = nfcController.stop()

    /**
     * Progress, completion and failure map one to one onto the subscriber's update, result and
     * error callbacks.
     */
    override fun onUpdate(update: ReadResult) = scanPartInterface.onProgress(update)

    override fun onResult(result: ReadResult) = scanPartInterface.onCompleted(result)

    override fun onError(error: Throwable) = scanPartInterface.onFailed(error)
}
