/*
 * Wraps a stream, counts the bytes read, and turns the count into a whole percentage of total for
 * the progress callback.
 */
package com.ixrozo.app

import java.io.FilterInputStream
import java.io.InputStream

/** Reports download progress as a percentage of the total content length. */
class CountingInputStream(
    private val total: Long,
    private val progress: (Int) -> Unit,
    stream: InputStream
) : FilterInputStream(stream) {
    var done = 0L
    var last = -1

    private fun tick(n: Int) {
        if (n > 0) {
            done += n
            // With total 2000 and done 500 the result is 25; an unknown length of -1 keeps it at
            // 0.
            val pct = if (total > 0) (done * 100 / total).toInt() else 0
            if (pct != last) { last = pct; progress(pct) } // report only when the percentage changes
        }
    }

    override fun read(): Int { val r = super.read(); if (r >= 0) tick(1); return r }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // End of stream returns -1, which tick ignores because it only counts positive values.
        val r = super.read(b, off, len); tick(r); return r
    }
}
