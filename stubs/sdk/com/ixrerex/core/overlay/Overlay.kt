// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.overlay

import com.ixrerex.core.MobileContext

/** What a plug-in draws over the camera preview. */
interface Overlay

/** The frame guide over the preview; with [useCenterCrop] it marks the centre-crop area. */
class JVisionOverlay(val mobileContext: MobileContext) : Overlay {
    var useCenterCrop = false
}
