// Stand-in for a passport's contactless chip, a device. It answers what reading a passport sends:
// SELECT of the passport applet, GET CHALLENGE and EXTERNAL AUTHENTICATE for Basic Access Control,
// whose cryptogram it checks with the keys from its own MRZ data (a wrong key gets 6300, as from a
// chip); then, under BAC secure messaging (3DES session keys and send sequence counter from that
// exchange), SELECT FILE and READ BINARY of the files it keeps. Anything else gets 6D00 (not
// supported). A chip made by [PassportChip.issue] keeps a passport's files as its issuer wrote them,
// with JMRTD's own LDS classes; a plain one keeps none. Each answer takes [latency] ms, like a real
// chip. ShadowPassportIsoDep hands an IsoDep's APDUs to the chip of its tag.
package device

import android.graphics.Bitmap
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.sf.scuba.data.Gender
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowIsoDep

class PassportChip(documentNumber: String, dateOfBirth: String, dateOfExpiry: String, private val latency: Long = 30) {
    private val seed = Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true)
    private val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
    private val kMac = Util.deriveKey(seed, Util.MAC_MODE)
    private val random = SecureRandom()
    private var challenge: ByteArray? = null
    private var session: SecureMessaging? = null

    /** The files the chip keeps, by file id (EF.DGn is 01 0n, EF.SOD 01 1D). */
    val files = ConcurrentHashMap<Short, ByteArray>()

    /** The tag the phone sees when this chip comes into its field. */
    val tag: Tag = Tag.createMockTag(ByteArray(7).also(random::nextBytes), intArrayOf(ISO_DEP), arrayOf(Bundle()), 0L)
        .also { chips[it.id.toList()] = this }

    @Synchronized
    fun respond(apdu: ByteArray): ByteArray {
        Thread.sleep(latency)
        session?.let { if (apdu[0].toInt() and 0x0C == 0x0C) return it.respond(apdu) }
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> if (apdu.copyOfRange(5, apdu.size).take(7) == APPLET.toList()) OK else FILE_NOT_FOUND
            0x84 -> ByteArray(8).also(random::nextBytes).also { challenge = it; session = null } + OK
            0x82 -> mutualAuthenticate(apdu.copyOfRange(5, 5 + 40))
            else -> NOT_SUPPORTED
        }
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val eIfd = data.copyOfRange(0, 32)
        val rndIcc = challenge ?: return SECURITY_NOT_SATISFIED
        if (!mac(kMac, eIfd).contentEquals(data.copyOfRange(32, 40))) return SECURITY_NOT_SATISFIED
        val s = cipher(Cipher.DECRYPT_MODE, kEnc).doFinal(eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return SECURITY_NOT_SATISFIED
        val rndIfd = s.copyOfRange(0, 8)
        val kIcc = ByteArray(16).also(random::nextBytes)
        val eIcc = cipher(Cipher.ENCRYPT_MODE, kEnc).doFinal(rndIcc + rndIfd + kIcc)
        // the session keys come from both sides' key halves, the counter from both random numbers
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        session = SecureMessaging(
            Util.deriveKey(sessionSeed, Util.ENC_MODE), Util.deriveKey(sessionSeed, Util.MAC_MODE),
            ByteBuffer.wrap(rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).long,
        )
        return eIcc + mac(kMac, eIcc) + OK
    }

    /** BAC secure messaging: each command's MAC checked and its data decrypted, each answer encrypted and MACed. */
    private inner class SecureMessaging(private val ksEnc: SecretKey, private val ksMac: SecretKey, private var ssc: Long) {
        private var selected: ByteArray? = null

        fun respond(apdu: ByteArray): ByteArray {
            val body = apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))
            val protected = body.copyOfRange(0, body.size - 10)
            ssc++
            if (body[body.size - 10] != 0x8E.toByte() ||
                !mac(ksMac, counter() + Util.pad(apdu.copyOf(4), 8) + protected).contentEquals(body.copyOfRange(body.size - 8, body.size))
            ) return SM_DATA_OBJECTS_INCORRECT
            val objects = TLVInputStream(protected.inputStream()).run {
                generateSequence { if (available() > 0) readTag().also { readLength() } to readValue() else null }.toMap()
            }
            val data = objects[0x87]?.let { Util.unpad(cipher(Cipher.DECRYPT_MODE, ksEnc).doFinal(it.copyOfRange(1, it.size))) }
            return when (apdu[1].toInt() and 0xFF) {
                0xA4 -> files[ByteBuffer.wrap(data!!).short]?.let { selected = it; answer(null, OK) } ?: answer(null, FILE_NOT_FOUND)
                0xB0 -> {
                    val file = selected ?: return answer(null, NO_CURRENT_FILE)
                    val offset = (apdu[2].toInt() and 0x7F shl 8) or (apdu[3].toInt() and 0xFF)
                    val length = (objects.getValue(0x97)[0].toInt() and 0xFF).takeIf { it > 0 } ?: 256
                    if (offset > file.size) answer(null, WRONG_OFFSET)
                    else answer(file.copyOfRange(offset, minOf(file.size, offset + length)), OK)
                }
                else -> answer(null, NOT_SUPPORTED)
            }
        }

        private fun answer(data: ByteArray?, status: ByteArray): ByteArray {
            ssc++
            val do87 = data?.let { TLVUtil.wrapDO(0x87, byteArrayOf(1) + cipher(Cipher.ENCRYPT_MODE, ksEnc).doFinal(Util.pad(it, 8))) } ?: ByteArray(0)
            val do99 = TLVUtil.wrapDO(0x99, status)
            return do87 + do99 + TLVUtil.wrapDO(0x8E, mac(ksMac, counter() + do87 + do99)) + status
        }

        private fun counter() = ByteBuffer.allocate(8).putLong(ssc).array()
    }

    private fun mac(key: SecretKey, data: ByteArray) = Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8))

    private fun cipher(mode: Int, key: SecretKey) = Cipher.getInstance("DESede/CBC/NoPadding").apply {
        init(mode, tripleLength(key), IvParameterSpec(ByteArray(8)))
    }

    private fun tripleLength(key: SecretKey): SecretKey =
        key.encoded.let { if (it.size == 16) SecretKeySpec(it + it.copyOfRange(0, 8), "DESede") else key }

    companion object {
        private const val ISO_DEP = 3
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val SECURITY_NOT_SATISFIED = byteArrayOf(0x63, 0x00)
        private val FILE_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val NO_CURRENT_FILE = byteArrayOf(0x69, 0x86.toByte())
        private val SM_DATA_OBJECTS_INCORRECT = byteArrayOf(0x69, 0x88.toByte())
        private val WRONG_OFFSET = byteArrayOf(0x6B, 0x00)
        private val NOT_SUPPORTED = byteArrayOf(0x6D, 0x00)
        private val APPLET = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)
        private val chips = ConcurrentHashMap<List<Byte>, PassportChip>()

        fun of(tag: Tag): PassportChip = checkNotNull(chips[tag.id.toList()]) { "no chip for this tag" }

        /**
         * A passport's chip as its issuer writes it: DG1 with [mrz], DG2 with [face] as a JPEG, DG11 and
         * DG12 where given, and EF.SOD with their SHA-256 hashes, signed by the document signer in
         * [signerPem] (its certificate, then its PKCS#8 EC key).
         */
        fun issue(mrz: MRZInfo, face: Bitmap, signerPem: String, dg11: DG11File? = null, dg12: DG12File? = null, latency: Long = 30): PassportChip {
            val jpeg = ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val faceImage = FaceImageInfo(
                Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
                FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), FaceImageInfo.FACE_IMAGE_TYPE_BASIC,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNKNOWN, 0, 0, emptyArray(),
                face.width, face.height, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG,
            )
            val groups = mapOf(1 to DG1File(mrz), 2 to DG2File(listOf(FaceInfo(listOf(faceImage)))), 11 to dg11, 12 to dg12)
                .mapNotNull { (number, file) -> file?.let { number to it.encoded } }.toMap()
            val pem = Regex("-----BEGIN ([A-Z ]+)-----([^-]+)-----END").findAll(signerPem)
                .associate { it.groupValues[1] to Base64.getMimeDecoder().decode(it.groupValues[2]) }
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(pem.getValue("CERTIFICATE").inputStream()) as X509Certificate
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pem.getValue("PRIVATE KEY")))
            val hashes = groups.mapValues { MessageDigest.getInstance("SHA-256").digest(it.value) }
            val sod = SODFile("SHA-256", "SHA256withECDSA", hashes, key, certificate)
            return PassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, latency).apply {
                groups.forEach { (number, bytes) -> files[(0x0100 + number).toShort()] = bytes }
                files[PassportService.EF_SOD] = sod.encoded
            }
        }
    }
}

/** Hands the APDUs an IsoDep sends to the chip of its tag. */
@Implements(IsoDep::class)
class ShadowPassportIsoDep : ShadowIsoDep() {
    @RealObject private lateinit var isoDep: IsoDep

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = PassportChip.of(isoDep.tag).respond(data)

    @Implementation
    override fun getMaxTransceiveLength() = 261
}
