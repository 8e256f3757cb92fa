/*
 * Turns each NV21 camera frame into a bitmap cut to the extraction area, stores it under the frame
 * timestamp and hands it to the scanner. The scanner's callbacks carry that timestamp back:
 * success looks up the stored bitmap, merges new barcodes into the data model and publishes
 * updates, and completion drops the bitmap. configure must succeed before frames arrive, since it
 * registers the listeners and sets up the scanner, and shouldFeed stays false until then. The
 * shared lock keeps process and destroy from overlapping.
 */
package com.ixrerex.core.extraction.barcode.extraction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraSettings
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.cropRotateScale
import com.ixrerex.commons.utils.nv21ToBitmap
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.extraction.barcode.model.Barcode
import com.ixrerex.core.extraction.barcode.model.BarcodeDataModel
import com.ixrerex.core.extraction.barcode.model.BarcodeFormat
import com.ixrerex.core.extraction.barcode.scanner.BarcodeScannerInterface
import com.ixrerex.core.extraction.result.ExtractionResult
import com.ixrerex.core.extraction.result.ImageExtractionResult
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.persistence.DataManager
import java.util.concurrent.ConcurrentHashMap

class BarcodeClient(context: Context, val scanner: BarcodeScannerInterface, val dataModel: BarcodeDataModel): ExtractionClient(context) {

    init {
        setCenterCropExtractionArea(true)
    }

    override fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        super.configure(dataManager, configurationModel)

        // Reconfiguring first tears down the scanner from an earlier configure, which also clears
        // any pending bitmaps.
        if (scanner.isInitialized()) {
            destroy()
        }

        // With the wrong model type, no listeners are registered and the scanner stays
        // uninitialized, so shouldFeed keeps returning false.
        if (configurationModel !is PhysicalIdScanPartModel) {
            Log.e("BarcodeClient", "Configuration model needs to be an instance of ${PhysicalIdScanPartModel::class.simpleName}")
            setConfigured(false)
            return
        }

        scanner.setOnSuccessListener(::onSuccess)
        scanner.setOnErrorListener(::onError)
        scanner.setOnCompletionListener(::onCompletion)

        // Sub-extractions also accept QR codes; PDF_417 comes first in both lists, so the scanner
        // uses it as the primary format.
        val symbologies = if (isSubExtraction()) {
            listOf(BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE)
        } else {
            listOf(BarcodeFormat.PDF_417)
        }

        // The client stays configured only if it was already marked configured and the scanner
        // accepted the formats.
        setConfigured(isConfigured && scanner.setup(symbologies))
    }

    override fun destroy() {
        super.destroy()

        pendingBitmaps.clear()
        resultCache.clear()

        // Taking the lock keeps the scanner from being closed while process is still converting or
        // submitting a frame.
        synchronized(lock) {
            scanner.destroy()
        }
    }

    override fun init() {
        super.init()
        // Clears barcodes from an earlier run, so the duplicate check and the logged count start
        // from zero.
        dataModel.barcodes.clear()
    }

    override fun process(frame: Frame, cameraSettings: CameraSettings, extractionArea: Rect) {
        synchronized(lock) {
            val bitmap = nv21ToBitmap(
                frame.byteArray,
                frame.metadata.size.width,
                frame.metadata.size.height
            ).cropRotateScale(
                frame.metadata,
                cameraSettings,
                extractionArea
            )

            // The bitmap stays here until the completion callback for this timestamp removes it,
            // so onSuccess can attach the exact image that was scanned.
            pendingBitmaps[frame.metadata.timestamp] = bitmap
            scanner.process(frame.metadata.timestamp, bitmap)
        }
    }

    override fun shouldFeed(): Boolean = scanner.isInitialized()

    private fun onSuccess(timestamp: Long, barcodes: List<Barcode>) {
        // A timestamp with no stored bitmap, such as one cleared by destroy, causes its result to
        // be dropped.
        val bitmap = pendingBitmaps[timestamp] ?: return
        onBarcodesFound(barcodes, bitmap)
    }

    private fun onError(timestamp: Long, exception: Exception) {
        Log.printStackTrace(exception)
    }

    private fun onCompletion(timestamp: Long) {
        pendingBitmaps.remove(timestamp)
    }

    /**
     * Adds new barcodes to the data model and publishes the result.
     * Returns true if the extraction is finished with this frame.
     */
    private fun onBarcodesFound(barcodes: List<Barcode>, bitmap: Bitmap): Boolean {
        // An empty result changes nothing and publishes nothing.
        if (barcodes.isEmpty()) {
            return false
        }
        try {
            for (barcode in barcodes) {
                // Barcodes equal to one already stored are skipped, so a code seen in several
                // frames is added only once.
                if (!dataModel.barcodes.contains(barcode)) {
                    dataModel.barcodes.add(barcode)
                }
            }
            Log.d("Barcodes found: ${dataModel.barcodes.size}")
        } catch (e: Exception) {
            // If adding fails, it is logged and nothing is published for this frame.
            Log.printStackTrace(e)
            return false
        }
        System.gc()
        // A top-level extraction publishes the image and a shot-taken update before the result; a
        // sub-extraction publishes only the data model and recycles the bitmap.
        if (!isSubExtraction()) {
            publishUpdate(
                ExtractionUpdateInterface.build(
                    ExtractionUpdateState.saveImage,
                    ImageExtractionResult(bitmap, configuredPart)
                )
            )
            publishUpdate(
                ExtractionUpdateInterface.build(
                    ExtractionUpdateState.shotTaken,
                    ExtractionResult(configuredPart)
                )
            )
        } else if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        publishResult(dataModel)
        // The returned value is true only for a top-level extraction that found barcodes.
        return !isSubExtraction()
    }

    internal val lock = Any()
    internal val pendingBitmaps = ConcurrentHashMap<Long, Bitmap?>()
    internal val resultCache = ConcurrentHashMap<Any, Any>()
}
