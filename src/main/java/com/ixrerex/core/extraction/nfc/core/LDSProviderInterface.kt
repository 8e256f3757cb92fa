package com.ixrerex.core.extraction.nfc.core

import java.io.InputStream

/** Where a reader gets the files of the chip's logical data structure (LDS) from, by file id. */
fun interface LDSProviderInterface {
    fun getInputStream(fileId: Short): InputStream
}
