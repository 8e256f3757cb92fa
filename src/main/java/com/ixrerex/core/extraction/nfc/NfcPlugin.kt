/*
 * Connects NFC chip reading to the scan-part plugin system. It decides whether an NFC step applies
 * to a scanned ID, builds the NfcScanPart for that step and manages the shared NFC controller.
 * preload starts the certificate download, isUsable and isApplicableFor check the stored
 * certificates, and unload stops the controller for every scan part it created.
 */
package com.ixrerex.core.extraction.nfc

import com.ixrerex.core.Controller
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.extraction.nfc.core.communication.CertificateDownload
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import com.ixrerex.core.extraction.nfc.scanpart.NfcScanPart
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import java.security.cert.CertificateException

class NfcPlugin : ScanPartPlugin {
    /**
     * One controller from the service locator is handed to every NfcScanPart this plugin builds,
     * so stopping it in unload ends reading for all of them.
     */
    private val nfcController: NfcControllerInterface =
        ServiceLocator.getServiceImplementation(
            NfcControllerInterface::class.java
        )

    override fun <T : ScanPartModel> getScanPart(
        controller: Controller, credential: IxrerexCredential, scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface,
    ): ScanPart<*> {
        // Each require throws IllegalArgumentException with its message; isApplicableFor checks
        // the same model types but never the credential type.
        require(credential is IxrerexIDCredential) {
            "credential needs to be instance of " + IxrerexIDCredential::class.java.simpleName
        }

        require(scanPartModel is PhysicalIdScanPartModel) {
            "scanPart needs to be instance of " + PhysicalIdScanPartModel::class.java.simpleName
        }

        require(scanPartModel.documentData is MrzDataModel) {
            "documentData needs to be instance of " + MrzDataModel::class.java.simpleName
        }

        return NfcScanPart(
            controller, credential,
            scanPartModel, scanPartInterface,
            nfcController
        )
    }

    override fun getVersion(): String {
        return "4.11.0 (1)"
    }

    /**
     * True only when the device has NFC, at least one certificate is stored, the model is a
     * physical ID with MRZ data, the selected variant part is marked nfc and certificates exist
     * for the issuing country.
     */
    override fun isApplicableFor(controller: Controller, scanPartModel: ScanPartModel): Boolean =
        isUsable(controller) && scanPartModel is PhysicalIdScanPartModel
                && scanPartModel.documentData != null && scanPartModel.documentData is MrzDataModel
                && with(scanPartModel.documentData as MrzDataModel) {
                    // This is a side effect that stays on the MRZ model: a null issuingCountry is
                    // filled in with the selection's country isoCode before the lookup.
                    if (issuingCountry == null) {
                        issuingCountry = scanPartModel.selectionModel.country.isoCode
                    }
                    val country = issuingCountry
                    scanPartModel.selectionModel.variant.getPart(scanPartModel.credentialPart).nfc
                            && country != null && controller.dataManager[CertificateModel::class.java].contains(
                            country
                        )
                }

    override fun isUsable(controller: Controller): Boolean {
        // An empty certificate store makes the plugin unusable even on hardware with NFC.
        return nfcController.hasNfcFeature(controller.context) && !controller.dataManager[CertificateModel::class.java].isEmpty()
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, CertificateException::class)
    override fun preload(controller: Controller) {
        // Without NFC hardware the download is skipped, because isUsable is already false on such
        // a device.
        if (nfcController.hasNfcFeature(controller.context)) {
            CertificateDownload(controller).start()
        }
    }

    override fun unload() {
        nfcController.stop()
    }
}
