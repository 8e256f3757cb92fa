/*
 * Holds the MRZ info read from a travel document together with optional personal and document
 * detail objects, and summarises which detail fields are filled as an array of integer keys. Each
 * add method replaces the stored value. A null argument clears it. The object is Serializable, so
 * it can be passed between components as one unit.
 */
package com.ixrerex.core.extraction.nfc.core.data

import android.util.SparseArray

import java.io.Serializable
import java.util.ArrayList

import org.jmrtd.lds.icao.MRZInfo

class PassportDataDetails : Serializable {
    private var mrzInfo: MRZInfo? = null
    var documentDetails: MrtdDocumentDetails? = null
        private set
    var personalDetails: MrtdPersonalDetails? = null
        private set

    fun addDocumentDetails(addDetails: MrtdDocumentDetails?) {
        documentDetails = addDetails
    }

    fun addMrzInfo(info: MRZInfo?) {
        mrzInfo = info
    }

    fun addPersonalDetails(persDetails: MrtdPersonalDetails?) {
        personalDetails = persDetails
    }

    fun getMRZInfo(): MRZInfo? {
        return mrzInfo
    }

    /**
     * Keeps each key from either encode() whose value is non-null, with personal keys first and
     * then document keys, each group in SparseArray index order. For example, personal {1:"A",
     * 2:null} and document {5:"B"} give [1, 5]. A key present in both is added twice. When both
     * details are null, the result is an empty array.
     */
    fun encodeAsIntegers(): IntArray {
        if (personalDetails == null && documentDetails == null) {
            return IntArray(0)
        }
        val result: MutableList<Int> = ArrayList()
        if (personalDetails != null) {
            val encodePersonal: SparseArray<Any?> = personalDetails!!.encode()
            for (i in 0 until encodePersonal.size()) {
                if (encodePersonal.valueAt(i) != null) {
                    result.add(encodePersonal.keyAt(i))
                }
            }
        }
        if (documentDetails != null) {
            val encodeDoc: SparseArray<Any?> = documentDetails!!.encode()
            for (i in 0 until encodeDoc.size()) {
                if (encodeDoc.valueAt(i) != null) {
                    result.add(encodeDoc.keyAt(i))
                }
            }
        }
        val resultArray = IntArray(result.size)
        for (i in result.indices) {
            resultArray[i] = result[i]
        }
        return resultArray
    }

    override fun toString(): String {
        // trimIndent drops the blank first and last lines and the smallest common indentation, and
        // a null detail prints as empty text.
        return "\n\t\tAdditional document details:\n\t\t${personalDetails ?: ""}${documentDetails ?: ""}\n\t\t".trimIndent()
    }

}
