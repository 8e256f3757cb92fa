package com.ixrerex.core.extraction.nfc.core.communication

import android.content.Context
import com.ixrerex.commons.log.Log
import com.ixrerex.core.Controller
import com.ixrerex.core.extraction.nfc.core.models.CertificateModel
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.naming.ldap.LdapName

/**
 * Loads the country signing (CSCA) certificates into the SDK's [CertificateModel]: a list of
 * PEM or DER certificates fetched from the URL in the setting [URL_KEY] (preferences [PREFS]),
 * each filed under the country of its subject.
 */
class CertificateDownload(private val controller: Controller) {
    @Throws(CertificateException::class)
    fun start() {
        val url = controller.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(URL_KEY, null)
        if (url == null) {
            Log.w("CertificateDownload", "No certificate list URL set")
            return
        }
        val certificates = URL(url).openStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
        val model = controller.dataManager[CertificateModel::class.java]
        certificates.filterIsInstance<X509Certificate>().forEach { certificate ->
            country(certificate)?.let { model.add(it, certificate) }
        }
    }

    private fun country(certificate: X509Certificate): String? =
        LdapName(certificate.subjectX500Principal.name).rdns.firstOrNull { it.type.equals("C", true) }?.value?.toString()

    companion object {
        const val PREFS = "ixrerex_nfc"
        const val URL_KEY = "certificate_list_url"
    }
}
