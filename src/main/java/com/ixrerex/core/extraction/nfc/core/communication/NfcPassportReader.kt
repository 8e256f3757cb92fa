/*
 * Keeps two pieces of state: `sod` and `dataGroups`, which hold the raw bytes of the data groups
 * read. `readLDS` fills both, and every later check and getter works only from them, so `open`,
 * `doBAC` and `readLDS` must run in that order before anything else. Before `readLDS`, the checks
 * report NOT_PRESENT or an empty list. Most steps catch their own failures and return a FAILURE
 * result with the exception message. `open` and the first two `readLDS` overloads let
 * `CardServiceException` out.
 */
package com.ixrerex.core.extraction.nfc.core.communication

import com.ixrerex.core.extraction.nfc.core.LDSProviderInterface
import com.ixrerex.core.extraction.nfc.core.data.MrtdDocumentDetails
import com.ixrerex.core.extraction.nfc.core.data.MrtdPersonalDetails
import com.ixrerex.core.extraction.nfc.core.data.PassportDataDetails
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.data.ReadState
import com.ixrerex.core.extraction.nfc.core.data.Verdict
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import java.security.MessageDigest
import java.security.SecureRandom
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.PassportService
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.ICAOCountry

/**
 * Reads a passport chip through JMRTD: open, BAC with the access spec's key, the LDS files, then
 * passive authentication (data group hashes against the SOD, the document signer certificate, its
 * country signing certificate) and what the chip holds about the holder.
 */
open class NfcPassportReader(private val service: PassportService, private val accessSpec: TagAccessSpec) : PassportReader {
    /** The raw bytes of the data groups read, by data group number. */
    private val dataGroups = sortedMapOf<Int, ByteArray>()
    /**
     * Stays null until `readLDS` parses the SOD. While it is null, `checkHashes` returns an empty
     * list, and `checkDSC` and `checkTrustAnchor` answer NOT_PRESENT.
     */
    private var sod: SODFile? = null

    /**
     * Opens the card service and then selects the passport applet; BAC in `doBAC` talks to that
     * applet. Errors are not caught here.
     */
    @Throws(CardServiceException::class)
    override fun open(): ReadResult? {
        service.open()
        service.sendSelectApplet(false)
        return ReadResult(ReadState.INIT, Verdict.SUCCESS)
    }

    /**
     * Only `CardServiceException` becomes a FAILURE result, with its message as data; any other
     * exception leaves the method.
     */
    override fun doBAC(): ReadResult? = try {
        service.doBAC(accessSpec.bacKey)
        ReadResult(ReadState.BAC_CHECK, Verdict.SUCCESS)
    } catch (e: CardServiceException) {
        ReadResult(ReadState.BAC_CHECK, Verdict.FAILURE, e.message)
    }

    /**
     * The no-argument form also reads the face image (DG2) when the SOD lists it.
     */
    @Throws(CardServiceException::class)
    override fun readLDS(): ReadResult? = readLDS(true)

    /**
     * Reads each file straight from the chip, by its file id, through the service's input stream.
     */
    @Throws(CardServiceException::class)
    override fun readLDS(downloadFaceImage: Boolean): ReadResult? =
        readLDS(LDSProviderInterface { service.getInputStream(it) }, downloadFaceImage)

    /**
     * The SOD is read first because its hash table decides which optional groups are read. DG1 is
     * always read. Any exception gives FAILURE, and any groups already stored stay in
     * `dataGroups`.
     */
    override fun readLDS(ldsInterface: LDSProviderInterface, downloadFaceImage: Boolean): ReadResult? = try {
        sod = SODFile(ldsInterface.getInputStream(PassportService.EF_SOD))
        dataGroups[1] = ldsInterface.getInputStream(PassportService.EF_DG1).readBytes()
        // Optional groups, by number and file id. Example: the SOD hashes DG1, DG2, DG11 and DG15,
        // and `downloadFaceImage` is false. Then DG11 and DG15 are read, DG12 is skipped because
        // it is not hashed, and DG2 is skipped because it was not asked for.
        val optional = mutableMapOf(11 to PassportService.EF_DG11, 12 to PassportService.EF_DG12, 15 to PassportService.EF_DG15)
        if (downloadFaceImage) optional[2] = PassportService.EF_DG2
        optional.filterKeys { it in sod!!.dataGroupHashes }.forEach { (number, fileId) ->
            dataGroups[number] = ldsInterface.getInputStream(fileId).readBytes()
        }
        // Because `dataGroups` is sorted, the data is the ascending list of groups read, for
        // example [1, 11, 15].
        ReadResult(ReadState.READ_LDS, Verdict.SUCCESS, dataGroups.keys.toList())
    } catch (e: Exception) {
        ReadResult(ReadState.READ_LDS, Verdict.FAILURE, e.message)
    }

    /**
     * Gives one result per hash in the SOD, with the group number as data. A group the SOD hashes
     * but that was never read (DG2 without the face image, or DG3) gets NOT_PRESENT, not FAILURE.
     */
    override fun checkHashes(): List<ReadResult?> {
        val sod = sod ?: return emptyList()
        // The algorithm name comes from the SOD. An unknown name throws out of this method.
        // `digest(bytes)` resets the instance, so one instance serves every group.
        val digest = MessageDigest.getInstance(sod.digestAlgorithm)
        // Sorting makes the results come in ascending group number.
        return sod.dataGroupHashes.toSortedMap().map { (number, expected) ->
            val verdict = when (val bytes = dataGroups[number]) {
                null -> Verdict.NOT_PRESENT
                else -> if (digest.digest(bytes).contentEquals(expected)) Verdict.SUCCESS else Verdict.FAILURE
            }
            ReadResult(ReadState.PASSIVE_AUTH_HASH_CHECK, verdict, number)
        }
    }

    /**
     * Checks only the certificate's validity dates against the current time; its signature is
     * checked in `checkTrustAnchor`. The data is the subject name.
     */
    override fun checkDSC(): ReadResult? {
        val certificate = sod?.docSigningCertificate
            ?: return ReadResult(ReadState.PASSIVE_AUTH_DSC_CHECK, Verdict.NOT_PRESENT)
        // `checkValidity` throws when the certificate is expired or not yet valid, and that turns
        // into FAILURE.
        val verdict = runCatching { certificate.checkValidity() }.fold({ Verdict.SUCCESS }, { Verdict.FAILURE })
        return ReadResult(ReadState.PASSIVE_AUTH_DSC_CHECK, verdict, certificate.subjectX500Principal.name)
    }

    /**
     * Tries each country signing certificate stored for the document's issuing state, and the
     * first whose public key verifies the DSC signature is the anchor. An empty list for that
     * country gives FAILURE, not NOT_PRESENT.
     */
    override fun checkTrustAnchor(certificateModel: CertificateModel): ReadResult? {
        val certificate = sod?.docSigningCertificate
        // the MRZ names the issuing state by its ICAO three-letter code, the model by the two-letter one
        val country = dg1()?.mrzInfo?.issuingState?.let { runCatching { ICAOCountry.getInstance(it).toAlpha2Code() }.getOrNull() }
        if (certificate == null || country == null) return ReadResult(ReadState.PASSIVE_AUTH_ROOT_CERT_CHECK, Verdict.NOT_PRESENT)
        // `verify` throws on a mismatch or an unsuitable key, and `runCatching` makes that one
        // candidate fail.
        val anchor = certificateModel.certificates(country).firstOrNull { runCatching { certificate.verify(it.publicKey) }.isSuccess }
        return ReadResult(
            ReadState.PASSIVE_AUTH_ROOT_CERT_CHECK,
            if (anchor != null) Verdict.SUCCESS else Verdict.FAILURE,
            anchor?.subjectX500Principal?.name,
        )
    }

    /**
     * Reports only whether DG15 was read; it sends nothing to the chip.
     */
    override fun hasActiveAuth(): ReadResult? =
        ReadResult(ReadState.ACTIVE_AUTH_CHECK, if (15 in dataGroups) Verdict.SUCCESS else Verdict.NOT_PRESENT)

    /**
     * Runs active authentication with the public key in DG15. The data of a SUCCESS result is the
     * value `doAA` returns. Only `CardServiceException` is caught; an error while parsing DG15
     * leaves the method.
     */
    override fun doActiveAuth(): ReadResult? {
        val key = dataGroups[15]?.let { DG15File(it.inputStream()).publicKey }
            ?: return ReadResult(ReadState.ACTIVE_AUTH_CHECK, Verdict.NOT_PRESENT)
        // A fresh 8-byte random challenge for each call.
        val challenge = ByteArray(8).also { SecureRandom().nextBytes(it) }
        return try {
            ReadResult(ReadState.ACTIVE_AUTH_CHECK, Verdict.SUCCESS, service.doAA(key, "SHA-1", "SHA1WithRSA/ISO9796-2", challenge))
        } catch (e: CardServiceException) {
            ReadResult(ReadState.ACTIVE_AUTH_CHECK, Verdict.FAILURE, e.message)
        }
    }

    /**
     * The verdict depends only on the MRZ from DG1. Missing DG11 or DG12 only leaves their details
     * null.
     */
    override fun getPassportDataDetails(): ReadResult? {
        val details = PassportDataDetails().apply {
            addMrzInfo(dg1()?.mrzInfo)
            addPersonalDetails(dataGroups[11]?.let { MrtdPersonalDetails.from(DG11File(it.inputStream())) })
            addDocumentDetails(dataGroups[12]?.let { MrtdDocumentDetails.from(DG12File(it.inputStream())) })
        }
        return ReadResult(ReadState.ADDITIONAL_DATA, if (details.getMRZInfo() != null) Verdict.SUCCESS else Verdict.NOT_PRESENT, details)
    }

    /**
     * Takes the first face image across all face infos. The result is NOT_PRESENT when DG2 was not
     * read or holds no image. The data is the image's encoded bytes, unchanged.
     */
    override fun downloadImage(): ReadResult? {
        val image = dataGroups[2]?.let { DG2File(it.inputStream()) }?.faceInfos?.flatMap { it.faceImageInfos }?.firstOrNull()
            ?: return ReadResult(ReadState.FACE_IMAGE, Verdict.NOT_PRESENT)
        return ReadResult(ReadState.FACE_IMAGE, Verdict.SUCCESS, image.imageInputStream.readBytes())
    }

    /**
     * Null until DG1 has been read.
     */
    override val mrzString: String?
        get() = dg1()?.mrzInfo?.toString()

    /**
     * Parses DG1 again on every call; nothing parsed is kept.
     */
    private fun dg1() = dataGroups[1]?.let { DG1File(it.inputStream()) }
}
