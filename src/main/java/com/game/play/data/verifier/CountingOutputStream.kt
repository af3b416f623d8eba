/*
 * Passes writes through to the wrapped stream and counts every byte. Callers can read count, but
 * only the write overrides change it.
 */
package com.game.play.data.verifier

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * OutputStream pembungkus yang MENGHITUNG jumlah byte yang tertulis.
 */
internal class CountingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    var count: Long = 0
        private set

    override fun write(b: Int) {
        out.write(b)
        count += 1
    }

    /**
     * Overriding the array form adds len once, instead of relying on the inherited per-byte loop.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        count += len.toLong()
    }
}
