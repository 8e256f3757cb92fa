/*
 * Declares the card-reading steps as one contract, each reporting its outcome as a nullable
 * ReadResult, while checkHashes returns a list of them; open and the first two readLDS overloads
 * declare the scuba library's CardServiceException, and checkHashes declares IOException.
 */
package com.ixrerex.core.extraction.nfc.core.communication

import com.ixrerex.core.extraction.nfc.core.LDSProviderInterface
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import java.io.IOException
import net.sf.scuba.smartcards.CardServiceException

/**
 * The interface itself imposes no call order among these steps, and mrzString is exposed only as a
 * read-only nullable property.
 */
interface PassportReader {
    @Throws(CardServiceException::class)
    fun open(): ReadResult?

    fun doBAC(): ReadResult?

    fun checkDSC(): ReadResult?

    fun hasActiveAuth(): ReadResult?

    fun doActiveAuth(): ReadResult?

    fun getPassportDataDetails(): ReadResult?

    fun downloadImage(): ReadResult?

    fun checkTrustAnchor(certificateModel: CertificateModel): ReadResult?

    @Throws(IOException::class)
    fun checkHashes(): List<ReadResult?>

    /**
     * Of the three readLDS overloads, only the third, which takes an LDSProviderInterface,
     * declares no checked exception.
     */
    @Throws(CardServiceException::class)
    fun readLDS(): ReadResult?

    @Throws(CardServiceException::class)
    fun readLDS(downloadFaceImage: Boolean): ReadResult?

    fun readLDS(ldsInterface: LDSProviderInterface, downloadFaceImage: Boolean): ReadResult?

    val mrzString: String?
}
