/*
 * Tests the NFC plugin with Robolectric, a shadowed IsoDep and simulated passport chips.
 * Certificate lists are served from a temporary folder by a local file server and preloaded into
 * the controller's data manager; applicability, scan-part creation and reader-mode reading are
 * then checked through the plugin. Reads run either through an NfcScanPart started on an activity
 * and reported to the App recorder, or directly through PassportAuthenticator via read, reported
 * as short step strings built by describe. Passive authentication is checked against changed data
 * and an unknown issuer, a MockConfig replaces chosen steps, and PassportDataDetails encoding is
 * checked on its own.
 */
package com.ixrerex.core.extraction.nfc

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixrerex.core.Controller
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.extraction.nfc.core.PassportFactory
import com.ixrerex.core.extraction.nfc.core.communication.CertificateDownload
import com.ixrerex.core.extraction.nfc.core.communication.PassportAuthenticator
import com.ixrerex.core.extraction.nfc.core.communication.TagAccessSpec
import com.ixrerex.core.extraction.nfc.core.data.MrtdDocumentDetails
import com.ixrerex.core.extraction.nfc.core.data.MrtdPersonalDetails
import com.ixrerex.core.extraction.nfc.core.data.PassportDataDetails
import com.ixrerex.core.extraction.nfc.core.data.ReadResult
import com.ixrerex.core.extraction.nfc.core.data.ReadState
import com.ixrerex.core.extraction.nfc.core.data.Verdict
import com.ixrerex.core.extraction.nfc.core.mock.MockConfig
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import com.ixrerex.core.extraction.nfc.scanpart.NfcScanPart
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.Country
import com.ixrerex.core.models.CredentialPart
import com.ixrerex.core.models.DocumentDataModel
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SelectionModel
import com.ixrerex.core.models.Variant
import com.ixrerex.core.models.VariantPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import device.PassportChip
import device.ShadowPassportIsoDep
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import localserver.LocalFileServer
import net.sf.scuba.data.Gender
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassportIsoDep::class])
class NfcPluginTest {
    /**
     * Holds the served certificate file; the rule deletes the folder after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controller = Controller(app)
    /**
     * A getter, so each use builds a new model; a test that sets issuingCountry on one, or lets
     * the plugin fill it in, leaves the next use untouched. Its document number and dates match
     * those written by passport(), so BAC keys derived from them fit that chip.
     */
    private val mrz get() = MrzDataModel("L898902C3", "740812", "120415")

    /** The app's side of the scan step. */
    private class App : IxrerexScanPartInterface {
        // Thread-safe lists, so the test thread can read them while callbacks may still be adding.
        val progress = CopyOnWriteArrayList<ReadResult>()
        val completed = CopyOnWriteArrayList<ReadResult>()
        override fun onProgress(update: Any) { progress += update as ReadResult }
        override fun onCompleted(result: Any) { completed += result as ReadResult }
        // Rethrows, so a failure surfaces as an exception instead of being recorded.
        override fun onFailed(error: Throwable) = throw error
    }

    @Test
    fun pluginPreloadsCertificatesAndTellsWhereItApplies() {
        val plugin = NfcPlugin()
        val certificates = controller.dataManager[CertificateModel::class.java]
        // use closes the server when the block ends; the assertions after it pass from what
        // preload already stored.
        serveCertificates().use {
            // Without the NFC feature, preload downloads nothing.
            plugin.preload(controller)
            assertTrue("no NFC, nothing downloaded", certificates.isEmpty())
            assertFalse(plugin.isUsable(controller))

            withNfc()
            // NFC alone is not enough: isUsable also needs certificates in the data manager.
            assertFalse("NFC but no certificates", plugin.isUsable(controller))
            plugin.preload(controller)
        }
        assertTrue(plugin.isUsable(controller))
        // The served list yields KR and nl entries but none for DE, which the DE case below relies
        // on.
        assertTrue(certificates.contains("KR") && certificates.contains("nl") && !certificates.contains("DE"))

        // the issuing country comes from the selection when the MRZ has none, and stays
        val model = side(mrz)
        // The MRZ model has no issuing country, so isApplicableFor takes KR from the selection and
        // writes it into the model.
        assertTrue(plugin.isApplicableFor(controller, model))
        assertEquals("KR", (model.documentData as MrzDataModel).issuingCountry)
        // An MRZ issued by DE has no certificates, so the plugin does not apply.
        assertFalse(plugin.isApplicableFor(controller, side(mrz.apply { issuingCountry = "DE" })))
        // Each of these fails one condition: NFC off for the variant's front part, no document
        // data, document data that is not an MRZ, or a model that is not a
        // PhysicalIdScanPartModel.
        assertFalse(plugin.isApplicableFor(controller, side(mrz, nfc = false)))
        assertFalse(plugin.isApplicableFor(controller, side(null)))
        assertFalse(plugin.isApplicableFor(controller, side(object : DocumentDataModel {})))
        assertFalse(plugin.isApplicableFor(controller, ScanPartModel(CredentialPart.FRONT)))
    }

    @Test
    fun getScanPartChecksWhatItIsGiven() {
        val plugin = NfcPlugin()
        val app = App()
        // Only an IxrerexIDCredential with a physical side holding MRZ data gives an NfcScanPart;
        // each of the three other combinations below throws IllegalArgumentException.
        assertTrue(plugin.getScanPart(controller, IxrerexIDCredential(), side(mrz), app) is NfcScanPart)
        assertThrows(IllegalArgumentException::class.java) {
            plugin.getScanPart(controller, object : IxrerexCredential {}, side(mrz), app)
        }
        assertThrows(IllegalArgumentException::class.java) {
            plugin.getScanPart(controller, IxrerexIDCredential(), ScanPartModel(CredentialPart.FRONT), app)
        }
        assertThrows(IllegalArgumentException::class.java) {
            plugin.getScanPart(controller, IxrerexIDCredential(), side(object : DocumentDataModel {}), app)
        }
    }

    @Test
    fun aTagInReaderModeIsReadAndReported() {
        withNfc()
        // A separate plugin instance preloads the certificates before the server closes; they stay
        // in the controller's data manager for the plugin used below.
        serveCertificates().use { NfcPlugin().preload(controller) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        val plugin = NfcPlugin()
        // From here on, app names the App recorder and shadows the Application field, so the
        // adapter lookup above must stay before it.
        val app = App()
        val scanPart = plugin.getScanPart(controller, IxrerexIDCredential(), side(mrz), app) as NfcScanPart
        scanPart.start(activity)
        // Reader mode is not switched on inside start, only once the main looper has run posted
        // work for 250 ms.
        assertFalse(adapter.isInReaderMode)
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        assertTrue(adapter.isInReaderMode)

        // another passport's chip: opened, but BAC fails with this MRZ's key
        adapter.dispatchTagDiscovered(PassportChip("X00000000", "900101", "300101").tag)
        awaitCompleted(app, 1)
        // The failed read reports two progress steps and one completion, FINISHED with FAILURE.
        assertEquals(listOf(ReadState.INIT to Verdict.SUCCESS, ReadState.BAC_CHECK to Verdict.FAILURE), app.progress.map { it.state to it.verdict })
        assertEquals(ReadState.FINISHED to Verdict.FAILURE, app.completed.single().let { it.state to it.verdict })

        // the passport: its files are read under secure messaging and pass passive authentication
        // against the downloaded list. A second tag while that read runs is ignored.
        app.progress.clear()
        val chip = passport()
        adapter.dispatchTagDiscovered(chip.tag)
        // The second dispatch of the same tag arrives while the first read runs and must not start
        // another read.
        adapter.dispatchTagDiscovered(chip.tag)
        awaitCompleted(app, 2)
        // Waits past completion so that a second read, had one started, would have added steps to
        // the list checked next.
        Thread.sleep(500)
        // Each step appears once, with one hash check for each of data groups 1, 2 and 11 written
        // by passport().
        assertEquals(
            listOf("INIT", "BAC_CHECK", "READ_LDS", "PASSIVE_AUTH_HASH_CHECK 1 SUCCESS", "PASSIVE_AUTH_HASH_CHECK 2 SUCCESS",
                "PASSIVE_AUTH_HASH_CHECK 11 SUCCESS", "PASSIVE_AUTH_DSC_CHECK", "PASSIVE_AUTH_ROOT_CERT_CHECK", "ACTIVE_AUTH_CHECK", "ADDITIONAL_DATA", "FACE_IMAGE"),
            app.progress.map(::describe),
        )
        assertEquals(Verdict.SUCCESS, app.completed[1].verdict)
        val details = app.progress.first { it.state == ReadState.ADDITIONAL_DATA }.data as PassportDataDetails
        // The MRZ fields come from DG1, and the full name and place of birth from the DG11 file
        // written in passport().
        assertEquals(listOf("L898902C3", "ERIKSSON", "ANNA MARIA"), details.getMRZInfo()!!.run { listOf(documentNumber, primaryIdentifier, secondaryIdentifier) })
        assertEquals(listOf("ERIKSSON ANNA MARIA", "ZENITH"), details.personalDetails!!.run { listOf(fullName, placeOfBirth) })
        val face = app.progress.first { it.state == ReadState.FACE_IMAGE }.data as ByteArray
        // The face image decodes to the 24-pixel-wide bitmap that passport() puts on the chip.
        assertEquals(24, BitmapFactory.decodeByteArray(face, 0, face.size).width)

        // disabling cancels a running read: nothing more is reported
        app.progress.clear()
        // latency = 100 slows the chip, so the read is still running when NFC is disabled on the
        // next line.
        adapter.dispatchTagDiscovered(PassportChip("L898902C3", "740812", "120415", latency = 100).tag)
        ServiceLocator.getServiceImplementation(NfcControllerInterface::class.java).setEnabled(false)
        // Sleeps past where a read of this chip would report, then checks that neither progress
        // nor a third completion came.
        Thread.sleep(800)
        assertTrue(app.progress.isEmpty())
        assertEquals(2, app.completed.size)

        // unload switches reader mode off.
        plugin.unload()
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun passiveAuthenticationFailsForAChangedDataGroupAndAnUnknownIssuer() {
        // Parses every certificate in the PEM list.
        val cscas = CertificateFactory.getInstance("X.509").generateCertificates(resource("/nfc/csca-list.pem").byteInputStream())
        // DG1 rewritten after the issuer signed the SOD
        val changed = passport().apply { files[PassportService.EF_DG1] = DG1File(mrzInfo("ERIKSON")).encoded }
        val withIssuer = CertificateModel().apply { add("KR", cscas.first() as X509Certificate) }
        // The list's first certificate is filed under KR for this read.
        val heard = read(PassportFactory(changed.tag), certificates = withIssuer)
        // Indices 3 and 4 follow INIT, BAC_CHECK and READ_LDS: the changed DG1 fails while DG2
        // still passes.
        assertEquals(listOf("PASSIVE_AUTH_HASH_CHECK 1 FAILURE", "PASSIVE_AUTH_HASH_CHECK 2 SUCCESS"), heard.subList(3, 5))
        // Root checking still runs after a failed hash, and the read ends with FAILURE.
        assertTrue(heard.toString(), "PASSIVE_AUTH_ROOT_CERT_CHECK" in heard && heard.last() == "FINISHED FAILURE")

        // a certificate list without the passport's issuer
        val withoutIssuer = CertificateModel().apply { add("NL", cscas.last() as X509Certificate) }
        val unknown = read(PassportFactory(passport().tag), certificates = withoutIssuer)
        assertTrue(unknown.toString(), "PASSIVE_AUTH_HASH_CHECK 1 SUCCESS" in unknown && "PASSIVE_AUTH_ROOT_CERT_CHECK FAILURE" in unknown)
    }

    @Test
    fun mockReaderAnswersTheConfiguredStepsAndTheRealReaderTheRest() {
        val chip = PassportChip("L898902C3", "740812", "120415")
        val details = PassportDataDetails().apply { addPersonalDetails(MrtdPersonalDetails(fullName = "ERIKSSON ANNA")) }
        // Each added result answers its step in place of the chip, and its data is passed on: the
        // data-group list for READ_LDS, a map of hash verdicts, and the details and face for the
        // later steps.
        val config = MockConfig().apply {
            add(ReadResult(ReadState.INIT, Verdict.SUCCESS))
            add(ReadResult(ReadState.BAC_CHECK, Verdict.SUCCESS))
            add(ReadResult(ReadState.READ_LDS, Verdict.SUCCESS, listOf(1, 2)))
            // sortedMapOf orders by data group, and each entry is heard as its own hash check, so
            // group 1 comes before group 2.
            add(ReadResult(ReadState.PASSIVE_AUTH_HASH_CHECK, Verdict.SUCCESS, sortedMapOf(2 to Verdict.FAILURE, 1 to Verdict.SUCCESS)))
            add(ReadResult(ReadState.PASSIVE_AUTH_DSC_CHECK, Verdict.SUCCESS))
            add(ReadResult(ReadState.PASSIVE_AUTH_ROOT_CERT_CHECK, Verdict.SUCCESS))
            add(ReadResult(ReadState.ACTIVE_AUTH_CHECK, Verdict.NOT_PRESENT))
            add(ReadResult(ReadState.ADDITIONAL_DATA, Verdict.SUCCESS, details))
            add(ReadResult(ReadState.FACE_IMAGE, Verdict.SUCCESS, byteArrayOf(1)))
        }
        // The read finishes with FAILURE, and group 2's hash check is the only failing verdict
        // configured. NOT_PRESENT shows as the bare step name, since describe adds a suffix only
        // for FAILURE or Int data.
        val heard = read(PassportFactory(chip.tag, config))
        assertEquals(
            listOf("INIT", "BAC_CHECK", "READ_LDS", "PASSIVE_AUTH_HASH_CHECK 1 SUCCESS", "PASSIVE_AUTH_HASH_CHECK 2 FAILURE",
                "PASSIVE_AUTH_DSC_CHECK", "PASSIVE_AUTH_ROOT_CERT_CHECK", "ACTIVE_AUTH_CHECK", "ADDITIONAL_DATA", "FACE_IMAGE", "FINISHED FAILURE"),
            heard,
        )

        // only opening mapped: BAC runs for real against the chip, with the wrong key here
        val partial = MockConfig().apply { add(ReadResult(ReadState.INIT, Verdict.SUCCESS)) }
        val wrongKey = TagAccessSpec(MrzDataModel("X00000000", "900101", "300101"))
        // Steps missing from the config run against the chip: BAC with keys for another document
        // fails, and the read ends there.
        assertEquals(listOf("INIT", "BAC_CHECK FAILURE", "FINISHED FAILURE"), read(PassportFactory(chip.tag, partial), wrongKey))
    }

    @Test
    fun passportDataDetailsEncodeTheFieldsThatAreSet() {
        val details = PassportDataDetails()
        // Nothing set, nothing encoded.
        assertEquals(0, details.encodeAsIntegers().size)
        details.addPersonalDetails(MrtdPersonalDetails(fullName = "ERIKSSON ANNA", profession = "ENGINEER"))
        details.addDocumentDetails(MrtdDocumentDetails(issuingAuthority = "UTOPIA", dateOfIssue = "20120415"))
        // Only the fields that were set are encoded, the personal details before the document
        // details, in the order listed.
        assertEquals(
            listOf(MrtdPersonalDetails.FULL_NAME, MrtdPersonalDetails.PROFESSION, MrtdDocumentDetails.ISSUING_AUTHORITY, MrtdDocumentDetails.DATE_OF_ISSUE),
            details.encodeAsIntegers().toList(),
        )
        val text = details.toString()
        // the details' unindented lines keep trimIndent from removing the tabs
        assertEquals("\t\tAdditional document details:", text.lines().first())
        assertTrue(text, "name=ERIKSSON ANNA" in text && "issued by UTOPIA" in text)
    }

    /**
     * A front side for a KR selection whose variant sets the front part's NFC flag from nfc;
     * document is the side's document data and may be null.
     */
    private fun side(document: DocumentDataModel?, nfc: Boolean = true) = PhysicalIdScanPartModel(
        CredentialPart.FRONT,
        SelectionModel(Country("KR"), Variant(mapOf(CredentialPart.FRONT to VariantPart(nfc)))),
        document,
    )

    /**
     * Sets both the package feature and the shadow adapter's hardware flag, so NFC counts as
     * present.
     */
    private fun withNfc() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
    }

    /**
     * Same document number, birth date and expiry as mrz under issuing state KOR; only the surname
     * varies between callers.
     */
    private fun mrzInfo(surname: String) = MRZInfo("P", "KOR", surname, "ANNA MARIA", "L898902C3", "KOR", "740812", Gender.FEMALE, "120415", "")

    /** The passport of [mrz]'s holder, as a KR issuer wrote its chip. */
    private fun passport() = PassportChip.issue(
        mrzInfo("ERIKSSON"), Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) },
        resource("/nfc/document-signer.pem"),
        DG11File("ERIKSSON ANNA MARIA", null, null, "19740812", listOf("ZENITH"), null, null, null, null, null, null, null, null),
    )

    /**
     * Throws a NullPointerException when the resource is missing.
     */
    private fun resource(name: String) = javaClass.getResource(name)!!.readText()

    /**
     * The caller owns the returned server and must close it; the tests do so with use.
     */
    private fun serveCertificates(): LocalFileServer {
        File(folder.root, "csca-list.pem").writeText(resource("/nfc/csca-list.pem"))
        val server = LocalFileServer(folder.root)
        // commit writes synchronously, so the download URL is in place before preload runs.
        app.getSharedPreferences(CertificateDownload.PREFS, 0).edit()
            .putString(CertificateDownload.URL_KEY, server.url("csca-list.pem")).commit()
        return server
    }

    /** A step as the tests tell it: its state, a hash check's data group and verdict, or FAILURE. */
    private fun describe(result: ReadResult): String {
        // Only a step whose data is an Int gets its number and verdict: a passing hash check of
        // group 2 reads "PASSIVE_AUTH_HASH_CHECK 2 SUCCESS", a failed BAC reads "BAC_CHECK
        // FAILURE", and any other step gives just its name.
        val number = (result.data as? Int)?.let { " $it ${result.verdict}" }
        return result.state.name + (number ?: if (result.verdict == Verdict.FAILURE) " FAILURE" else "")
    }

    /** Runs a whole read as the controller would, and tells what was heard, step by step. */
    private fun read(factory: PassportFactory, spec: TagAccessSpec = TagAccessSpec(mrz), certificates: CertificateModel = CertificateModel()): List<String> {
        // A thread-safe list, since the callbacks are not assumed to run on the test thread.
        val heard = CopyOnWriteArrayList<String>()
        // Released by the final result or by an error, whichever comes first; onUpdate never
        // releases it.
        val done = java.util.concurrent.CountDownLatch(1)
        PassportAuthenticator(certificates, factory, spec).apply {
            subscribe(object : SubscriberWithUpdate<ReadResult, ReadResult> {
                override fun onUpdate(update: ReadResult) { heard += describe(update) }
                override fun onResult(result: ReadResult) { heard += "FINISHED ${result.verdict}"; done.countDown() }
                override fun onError(error: Throwable) { heard += "error $error"; done.countDown() }
            })
            start()
        }
        // Fails the test if the read neither finishes nor errors within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return heard
    }

    private fun awaitCompleted(app: App, count: Int) {
        // Polls every 20 ms for up to 10 seconds, idling the main looper so completion callbacks
        // can run, then checks the exact count.
        val end = System.currentTimeMillis() + 10_000
        while (app.completed.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(count, app.completed.size)
    }
}
