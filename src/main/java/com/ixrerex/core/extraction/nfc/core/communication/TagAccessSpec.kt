package com.ixrerex.core.extraction.nfc.core.communication

import com.ixrerex.core.models.MrzDataModel
import org.jmrtd.BACKey

/** What opens the chip: the BAC key from the printed MRZ (document number, birth and expiry dates). */
class TagAccessSpec(mrz: MrzDataModel) {
    val bacKey = BACKey(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
}
