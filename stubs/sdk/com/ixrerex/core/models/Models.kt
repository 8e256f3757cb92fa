// Stand-in for the ID-scan SDK core, the host that loads the plug-ins (not served by any registry):
// only what the NFC and barcode plug-ins call, written from those calls.
package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel

enum class CredentialPart { FRONT, BACK }

open class ScanPartModel(val credentialPart: CredentialPart) : StaticModel

/** What the document holds, as far as the scan has read it. */
interface DocumentDataModel

/** The machine-readable zone of a travel document (dates as YYMMDD). */
class MrzDataModel(
    val documentNumber: String,
    val dateOfBirth: String,
    val dateOfExpiry: String,
    var issuingCountry: String? = null,
) : DocumentDataModel

class Country(val isoCode: String?)

class VariantPart(val nfc: Boolean)

/** One kind of document of a country, with what each of its sides offers. */
class Variant(private val parts: Map<CredentialPart, VariantPart>) {
    fun getPart(part: CredentialPart): VariantPart = parts[part] ?: VariantPart(nfc = false)
}

class SelectionModel(val country: Country, val variant: Variant)

/** A side of a physical ID document to scan, for the document the user selected. */
class PhysicalIdScanPartModel(
    credentialPart: CredentialPart,
    val selectionModel: SelectionModel,
    var documentData: DocumentDataModel? = null,
) : ScanPartModel(credentialPart)
