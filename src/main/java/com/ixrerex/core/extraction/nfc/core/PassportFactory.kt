package com.ixrerex.core.extraction.nfc.core

import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.ixrerex.core.extraction.nfc.core.communication.NfcPassportReader
import com.ixrerex.core.extraction.nfc.core.communication.PassportReader
import com.ixrerex.core.extraction.nfc.core.communication.TagAccessSpec
import com.ixrerex.core.extraction.nfc.core.mock.MockConfig
import com.ixrerex.core.extraction.nfc.core.mock.MockPassportReader
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService

/**
 * Makes the reader for a passport tag: IsoDep, a card service over it, JMRTD's passport service,
 * then the reader — a [MockPassportReader] answering from [mockConfig] when one is given.
 */
class PassportFactory(private val tag: Tag, private val mockConfig: MockConfig? = null) {
    fun create(accessSpec: TagAccessSpec): PassportReader {
        val cardService = CardService.getInstance(IsoDep.get(tag))
        val service = PassportService(
            cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, false,
        )
        return mockConfig?.let { MockPassportReader(it, service, accessSpec) } ?: NfcPassportReader(service, accessSpec)
    }
}
