package com.ixrerex.core.extraction.nfc.core.data

/** The steps of a passport read, in the order they run. */
enum class ReadState {
    INIT,
    BAC_CHECK,
    READ_LDS,
    PASSIVE_AUTH_HASH_CHECK,
    PASSIVE_AUTH_DSC_CHECK,
    PASSIVE_AUTH_ROOT_CERT_CHECK,
    ACTIVE_AUTH_CHECK,
    ADDITIONAL_DATA,
    FACE_IMAGE,
    FINISHED,
}

enum class Verdict { SUCCESS, FAILURE, NOT_PRESENT }

/** How one step of a read went; [data] is what it read (a hash check's data group number, ...). */
data class ReadResult(val state: ReadState, val verdict: Verdict, val data: Any? = null)
