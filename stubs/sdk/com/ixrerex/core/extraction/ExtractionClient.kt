// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.extraction

import android.content.Context
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraSettings
import com.ixrerex.commons.camera.Frame
import com.ixrerex.core.extraction.result.ExtractionResult
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.CredentialPart
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.persistence.DataManager
import java.util.concurrent.CopyOnWriteArrayList

enum class ExtractionUpdateState { saveImage, shotTaken }

/** A step an extraction reports while it runs. */
interface ExtractionUpdateInterface {
    val state: ExtractionUpdateState
    val result: ExtractionResult?

    companion object {
        fun build(state: ExtractionUpdateState, result: ExtractionResult?): ExtractionUpdateInterface =
            Update(state, result)
    }

    private data class Update(override val state: ExtractionUpdateState, override val result: ExtractionResult?) :
        ExtractionUpdateInterface
}

/** Whoever the core lets know what an extraction publishes. */
interface ExtractionSubscriber {
    fun onUpdate(update: ExtractionUpdateInterface)
    fun onResult(result: Any)
}

/**
 * A plug-in's reader of camera frames. The core configures it for a side of the document (as the
 * main extraction or a sub-extraction), asks it for the part of the frame to read, feeds it frames
 * while [shouldFeed], and passes on what it publishes.
 */
abstract class ExtractionClient(val context: Context) {
    private val subscribers = CopyOnWriteArrayList<ExtractionSubscriber>()
    private var configured = false
    private var subExtraction = false
    private var centerCrop = false

    val isConfigured: Boolean get() = configured
    var configuredPart: CredentialPart? = null
        private set

    open fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        configuredPart = (configurationModel as? ScanPartModel)?.credentialPart
        configured = true
    }

    open fun init() = Unit

    open fun destroy() = Unit

    abstract fun process(frame: Frame, cameraSettings: CameraSettings, extractionArea: Rect)

    open fun shouldFeed(): Boolean = configured

    protected fun setConfigured(value: Boolean) {
        configured = value
    }

    fun setSubExtraction(value: Boolean) {
        subExtraction = value
    }

    fun isSubExtraction() = subExtraction

    protected fun setCenterCropExtractionArea(value: Boolean) {
        centerCrop = value
    }

    /** The part of an upright [width]×[height] frame to read: the whole, or a centred ID-card shape. */
    fun extractionArea(width: Int, height: Int): Rect {
        if (!centerCrop) return Rect(0, 0, width, height)
        val w = width * 9 / 10
        val h = minOf(height * 9 / 10, (w / 1.586f).toInt())
        return Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    fun subscribe(subscriber: ExtractionSubscriber) {
        subscribers += subscriber
    }

    protected fun publishUpdate(update: ExtractionUpdateInterface) = subscribers.forEach { it.onUpdate(update) }

    protected fun publishResult(result: Any) = subscribers.forEach { it.onResult(result) }
}
