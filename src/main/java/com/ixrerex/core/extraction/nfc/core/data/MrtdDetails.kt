/*
 * Holds the DG11 and DG12 details as plain serializable values. `from` copies them out of the
 * parsed JMRTD files. `encode` flattens each holder into a `SparseArray` keyed by field id.
 * Personal ids run from 1 to 7 and document ids from 101 to 105, so the keys of the two arrays
 * never overlap.
 */
package com.ixrerex.core.extraction.nfc.core.data

import android.util.SparseArray
import java.io.Serializable
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File

/** The holder's additional details (DG11). [encode] gives them by field id. */
class MrtdPersonalDetails(
    val fullName: String? = null,
    val personalNumber: String? = null,
    val fullDateOfBirth: String? = null,
    val placeOfBirth: String? = null,
    val address: String? = null,
    val telephone: String? = null,
    val profession: String? = null,
) : Serializable {
    /**
     * Every field is put even when null, so the array always has 7 keys, and a missing field reads
     * back as null.
     */
    fun encode(): SparseArray<Any?> = SparseArray<Any?>().apply {
        put(FULL_NAME, fullName)
        put(PERSONAL_NUMBER, personalNumber)
        put(FULL_DATE_OF_BIRTH, fullDateOfBirth)
        put(PLACE_OF_BIRTH, placeOfBirth)
        put(ADDRESS, address)
        put(TELEPHONE, telephone)
        put(PROFESSION, profession)
    }

    /**
     * Ends with a newline, so the two holders' strings can be joined as separate lines.
     */
    override fun toString() = "Personal details: name=$fullName, personal number=$personalNumber, " +
        "born=$fullDateOfBirth in $placeOfBirth, address=$address, telephone=$telephone, profession=$profession\n"

    companion object {
        const val FULL_NAME = 1
        const val PERSONAL_NUMBER = 2
        const val FULL_DATE_OF_BIRTH = 3
        const val PLACE_OF_BIRTH = 4
        const val ADDRESS = 5
        const val TELEPHONE = 6
        const val PROFESSION = 7

        /**
         * Place of birth and address come as lists of lines and are joined with single spaces; for
         * example ["Main St 1", "Springfield"] becomes "Main St 1 Springfield". A null list stays
         * null.
         */
        fun from(dg11: DG11File) = MrtdPersonalDetails(
            dg11.nameOfHolder, dg11.personalNumber, dg11.fullDateOfBirth, dg11.placeOfBirth?.joinToString(" "),
            dg11.permanentAddress?.joinToString(" "), dg11.telephone, dg11.profession,
        )
    }
}

/** The document's additional details (DG12). [encode] gives them by field id. */
class MrtdDocumentDetails(
    val issuingAuthority: String? = null,
    val dateOfIssue: String? = null,
    val endorsements: String? = null,
    val taxOrExitRequirements: String? = null,
    val personalizationTime: String? = null,
) : Serializable {
    /**
     * Always 5 keys, with null values for missing fields.
     */
    fun encode(): SparseArray<Any?> = SparseArray<Any?>().apply {
        put(ISSUING_AUTHORITY, issuingAuthority)
        put(DATE_OF_ISSUE, dateOfIssue)
        put(ENDORSEMENTS, endorsements)
        put(TAX_OR_EXIT_REQUIREMENTS, taxOrExitRequirements)
        put(PERSONALIZATION_TIME, personalizationTime)
    }

    override fun toString() = "Document details: issued by $issuingAuthority on $dateOfIssue, " +
        "endorsements=$endorsements, tax/exit=$taxOrExitRequirements, personalized=$personalizationTime\n"

    companion object {
        const val ISSUING_AUTHORITY = 101
        const val DATE_OF_ISSUE = 102
        const val ENDORSEMENTS = 103
        const val TAX_OR_EXIT_REQUIREMENTS = 104
        const val PERSONALIZATION_TIME = 105

        /**
         * Copies the DG12 getters one to one, in constructor order.
         */
        fun from(dg12: DG12File) = MrtdDocumentDetails(
            dg12.issuingAuthority, dg12.dateOfIssue, dg12.endorsementsAndObservations,
            dg12.taxOrExitRequirements, dg12.dateAndTimeOfPersonalization,
        )
    }
}
