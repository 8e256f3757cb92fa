// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.commons.camera

class Size(val width: Int, val height: Int)

/** When a frame was taken, its size, and how far (degrees, clockwise) it must turn to stand upright. */
class FrameMetadata(val size: Size, val timestamp: Long, val rotation: Int = 0)

/** A camera preview frame in NV21. */
class Frame(val byteArray: ByteArray, val metadata: FrameMetadata)

/** How the camera's frames are handed to extraction: [extractionScale] scales the cropped area. */
class CameraSettings(val extractionScale: Float = 1f)
