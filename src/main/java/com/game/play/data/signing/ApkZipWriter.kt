/*
 * Writes a new ZIP archive entry by entry, either compressing fresh byte arrays or copying
 * already-compressed entries from an ApkZip unchanged, and then appends the central directory.
 * Every write goes through put or the copy wrapper, so offset always equals the number of bytes
 * written. The recorded local-header offsets and the central directory start both rely on that.
 * Each header call stores a Rec that finish later replays in the same order, so callers add
 * entries first, call finish once, then close.
 */
package com.game.play.data.signing

import com.game.play.data.verifier.ApkZip
import com.game.play.data.verifier.ZipEntryInfo
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry

/**
 * Tulis ulang ZIP: konten berkas disalin mentah (tanpa re-encode).
 * Hanya mendukung satu part disk, tanpa komentar ZIP, dan ukuran total < 4 GB.
 */
class ApkZipWriter(file: File) : Closeable {
    private val out = file.outputStream().buffered(256 * 1024)
    /**
     * Running byte position in the output; each local header's offset is taken from it before the
     * header is written.
     */
    private var offset = 0L
    private val recs = ArrayList<Rec>()

    private class Rec(val name: ByteArray, val method: Int, val crc: Long, val comp: Long, val size: Long, val offset: Long)

    private fun le16(v: Int) = byteArrayOf((v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte())
    private fun le32(v: Long) = byteArrayOf(
        (v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte(),
        ((v shr 16) and 0xFF).toByte(), ((v shr 24) and 0xFF).toByte(),
    )
    private fun put(vararg parts: ByteArray) {
        for (p in parts) { out.write(p); offset += p.size }
    }

    /** Tulis header lokal; sejajarkan data tak terkompresi: .so ke 16 KB, lainnya ke 4 byte. */
    private fun header(name: String, method: Int, crc: Long, comp: Long, size: Long) {
        // Sizes and offsets go into 32-bit fields, so values above this limit are rejected before
        // anything is written for the entry.
        if (offset > 0xFFFFFFF0L || comp > 0xFFFFFFF0L || size > 0xFFFFFFF0L) {
            throw IllegalStateException("APK terlalu besar untuk ditulis ulang (butuh ZIP64).")
        }
        val nb = name.toByteArray(Charsets.UTF_8)
        val align = when {
            method != ZipEntry.STORED -> 1
            name.endsWith(".so") -> 16384
            else -> 4
        }
        // 30 is the fixed local header length, so base is where the extra field would end; padding
        // that extra field moves the data start. For offset 100 and an 8-byte name, base is 138:
        // with 4-byte alignment pad is 2 and data begins at 140, while a .so gets 16246 bytes of
        // padding.
        val base = offset + 30 + nb.size
        val pad = if (align > 1) ((align - (base % align)) % align).toInt() else 0
        // The recorded offset is the header start, not the data start after the padding.
        recs.add(Rec(nb, method, crc, comp, size, offset))
        put(
            le32(0x04034b50L), le16(20), le16(0x0800), le16(method), le16(0),
            le16(33), le32(crc), le32(comp), le32(size), le16(nb.size), le16(pad),
            nb, ByteArray(pad),
        )
    }

    /** Tambah berkas baru dari byte mentah, opsional dikompresi deflate. */
    fun addBytes(name: String, data: ByteArray, deflate: Boolean) {
        // The CRC and size cover the uncompressed data in both branches.
        val crc = CRC32().apply { update(data) }.value
        if (deflate) {
            // nowrap true gives raw deflate output without the zlib header and checksum, which is
            // what method 8 entries hold.
            val d = Deflater(Deflater.BEST_COMPRESSION, true)
            d.setInput(data); d.finish()
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Drains output until all input is consumed; end then frees the deflater's native
            // memory.
            while (!d.finished()) { val n = d.deflate(buf); bos.write(buf, 0, n) }
            d.end()
            val comp = bos.toByteArray()
            header(name, ZipEntry.DEFLATED, crc, comp.size.toLong(), data.size.toLong())
            put(comp)
        } else {
            header(name, ZipEntry.STORED, crc, data.size.toLong(), data.size.toLong())
            put(data)
        }
    }

    /** Salin berkas lama apa adanya dari APK asli (konten terkompresi tanpa diubah). */
    fun copy(zip: ApkZip, e: ZipEntryInfo) {
        header(e.name, e.method, e.crc, e.compSize, e.size)
        // Counts the raw bytes as they are copied, so offset stays correct for the following
        // entries and the central directory.
        zip.copyRaw(e, object : OutputStream() {
            override fun write(b: Int) { out.write(b); offset += 1 }
            override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); offset += len }
        })
    }

    /** Tulis central directory dan end-of-central-directory. */
    fun finish() {
        val cdStart = offset
        // One central record per entry, in the order added, pointing back to its local header; the
        // extra-field length is zero here even when the local header was padded.
        for (r in recs) {
            put(
                le32(0x02014b50L), le16(20), le16(20), le16(0x0800), le16(r.method), le16(0),
                le16(33), le32(r.crc), le32(r.comp), le32(r.size), le16(r.name.size),
                le16(0), le16(0), le16(0), le16(0), le32(0L), le32(r.offset), r.name,
            )
        }
        val cdSize = offset - cdStart
        if (recs.size > 0xFFFE) throw IllegalStateException("APK memiliki terlalu banyak berkas untuk ditulis ulang.")
        // End record with zero disk numbers, the entry count twice, the directory size and start,
        // and no comment.
        put(
            le32(0x06054b50L), le16(0), le16(0), le16(recs.size), le16(recs.size),
            le32(cdSize), le32(cdStart), le16(0),
        )
        // Flushing does not close the file; close must still be called.
        out.flush()
    }

    override fun close() = out.close()
}
