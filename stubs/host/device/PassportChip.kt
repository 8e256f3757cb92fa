// Stand-in for a passport's contactless chip, a device. It answers what opening a passport and Basic
// Access Control send: SELECT of the passport applet, GET CHALLENGE, and EXTERNAL AUTHENTICATE, whose
// cryptogram it checks with the keys from its own MRZ data — a wrong key gets 6300, as from a chip.
// It keeps no files and does no secure messaging, so anything else gets 6D00 (not supported). Each
// answer takes [latency] ms, like a real chip. ShadowPassportIsoDep hands an IsoDep's APDUs to the
// chip of its tag.
package device

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.jmrtd.Util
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

    /** The tag the phone sees when this chip comes into its field. */
    val tag: Tag = Tag.createMockTag(ByteArray(7).also(random::nextBytes), intArrayOf(ISO_DEP), arrayOf(Bundle()), 0L)
        .also { chips[it.id.toList()] = this }

    @Synchronized
    fun respond(apdu: ByteArray): ByteArray {
        Thread.sleep(latency)
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> if (apdu.copyOfRange(5, apdu.size).take(7) == APPLET.toList()) OK else byteArrayOf(0x6A, 0x82.toByte())
            0x84 -> ByteArray(8).also(random::nextBytes).also { challenge = it } + OK
            0x82 -> mutualAuthenticate(apdu.copyOfRange(5, 5 + 40))
            else -> byteArrayOf(0x6D, 0x00)
        }
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val eIfd = data.copyOfRange(0, 32)
        val rndIcc = challenge ?: return SECURITY_NOT_SATISFIED
        if (!mac(eIfd).contentEquals(data.copyOfRange(32, 40))) return SECURITY_NOT_SATISFIED
        val s = cipher(Cipher.DECRYPT_MODE).doFinal(eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return SECURITY_NOT_SATISFIED
        val r = rndIcc + s.copyOfRange(0, 8) + ByteArray(16).also(random::nextBytes)
        val eIcc = cipher(Cipher.ENCRYPT_MODE).doFinal(r)
        return eIcc + mac(eIcc) + OK
    }

    private fun mac(data: ByteArray) = Util.getMac("ISO9797Alg3Mac", kMac).doFinal(Util.pad(data, 8))

    private fun cipher(mode: Int) = Cipher.getInstance("DESede/CBC/NoPadding").apply {
        init(mode, tripleLength(kEnc), IvParameterSpec(ByteArray(8)))
    }

    private fun tripleLength(key: SecretKey): SecretKey =
        key.encoded.let { if (it.size == 16) SecretKeySpec(it + it.copyOfRange(0, 8), "DESede") else key }

    companion object {
        private const val ISO_DEP = 3
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val SECURITY_NOT_SATISFIED = byteArrayOf(0x63, 0x00)
        private val APPLET = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)
        private val chips = ConcurrentHashMap<List<Byte>, PassportChip>()

        fun of(tag: Tag): PassportChip = checkNotNull(chips[tag.id.toList()]) { "no chip for this tag" }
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
