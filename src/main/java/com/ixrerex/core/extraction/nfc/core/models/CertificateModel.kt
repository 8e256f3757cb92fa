/*
 * Every method holds the object's lock, so a certificate load and a passport read can use the
 * model at once. Country codes are uppercased on the way in and out, so "nl" and "NL" share one
 * list. `certificates` returns a copy, which is empty for an unknown country.
 */
package com.ixrerex.core.extraction.nfc.core.models

import java.security.cert.X509Certificate

/** The country signing (CSCA) certificates loaded so far, by issuing country code. */
class CertificateModel {
    private val certificates = mutableMapOf<String, MutableList<X509Certificate>>()

    @Synchronized
    fun add(country: String, certificate: X509Certificate) {
        certificates.getOrPut(country.uppercase()) { mutableListOf() } += certificate
    }

    @Synchronized
    fun certificates(country: String): List<X509Certificate> = certificates[country.uppercase()].orEmpty().toList()

    @Synchronized
    fun contains(country: String) = certificates.containsKey(country.uppercase())

    @Synchronized
    fun isEmpty() = certificates.isEmpty()
}
