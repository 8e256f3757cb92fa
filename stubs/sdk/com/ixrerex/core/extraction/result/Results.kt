// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.extraction.result

import android.graphics.Bitmap
import com.ixrerex.core.models.CredentialPart

/** Something an extraction found for a side of the document. */
open class ExtractionResult(val part: CredentialPart?)

/** The frame an extraction kept as the side's image. */
class ImageExtractionResult(val bitmap: Bitmap, part: CredentialPart?) : ExtractionResult(part)
