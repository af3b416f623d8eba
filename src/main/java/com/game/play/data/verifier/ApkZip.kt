/*
 * Reads a ZIP or APK straight from a FileChannel, loading only the central directory and the
 * entries that are asked for. The directory is parsed once, lazily, into ZipEntryInfo records.
 * Those records then drive read, which inflates an entry into memory under a size cap, and
 * copyRaw, which streams the stored bytes unchanged. writeMiniApk builds on read to write a
 * smaller uncompressed APK holding only the manifest, resources.arsc and res/ entries. Every byte
 * access goes through positional channel reads, so the channel's own position is never relied on.
 */
package com.game.play.data.verifier

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

/**
 * Baca zip langsung dari kanal file lewat direktori terpusat.
 * Hanya membaca metadata + bagian yang diminta.
 */
class ApkZip(private val ch: FileChannel, private val fileSize: Long) {

    val entries: List<ZipEntryInfo> by lazy { readDirectory() }

    fun find(name: String): ZipEntryInfo? = entries.find { it.name == name }

    private fun readAt(pos: Long, len: Int): ByteArray {
        // Bounds are checked before allocating, so a bad offset or length from the archive fails
        // with ZipFormatException instead of a short read.
        if (pos < 0 || len < 0 || pos + len > fileSize) throw ZipFormatException("Baca di luar batas file")
        val buf = ByteBuffer.allocate(len)
        var p = pos
        while (buf.hasRemaining()) {
            // A positional read may return fewer bytes than asked, so the loop advances p until
            // the buffer is full.
            val n = ch.read(buf, p)
            if (n <= 0) throw IOException("File berakhir lebih awal")
            p += n
        }
        return buf.array()
    }

    private fun readDirectory(): List<ZipEntryInfo> {
        if (fileSize < 22) throw ZipFormatException("File terlalu kecil untuk ZIP")
        val maxComment = 65535
        // EOCD + komentar maksimum + locator ZIP64
        val tailLen = minOf(fileSize, (22 + maxComment + 20).toLong()).toInt()
        val tail = readAt(fileSize - tailLen, tailLen)

        var eocd = -1
        var i = tail.size - 22
        while (i >= 0) {
            // Scanning backwards from the last possible EOCD start finds the record nearest the
            // end. A candidate only counts if its declared comment length (at +20) fits inside the
            // tail, which rejects matching bytes found inside comment data.
            if (tail.u32(i) == 0x06054b50L && i + 22 + tail.u16(i + 20) <= tail.size) { eocd = i; break }
            i--
        }
        if (eocd < 0) throw ZipFormatException("EOCD ZIP tidak ditemukan")
        // This converts the index within the tail into an absolute file offset; the central
        // directory must end at or before it.
        val eocdAbs = fileSize - tail.size + eocd

        var count = tail.u16(eocd + 10).toLong()
        var cdSize = tail.u32(eocd + 12)
        var cdOffset = tail.u32(eocd + 16)

        // 0xFFFFFFFF or 0xFFFF in the EOCD marks a value that is stored in the ZIP64 end record
        // instead.
        if (cdOffset == 0xFFFFFFFFL || cdSize == 0xFFFFFFFFL || count == 0xFFFFL) {
            // ZIP64 locator tepat sebelum EOCD
            if (eocd >= 20 && tail.u32(eocd - 20) == 0x07064b50L) {
                // Offset +8 of the locator holds the absolute offset of the 56-byte ZIP64 end
                // record, which supplies the entry count, size and offset at +32, +40 and +48.
                val z64 = tail.u64(eocd - 20 + 8)
                val rec = readAt(z64, 56)
                if (rec.u32(0) != 0x06064b50L) throw ZipFormatException("Catatan ZIP64 rusak")
                count = rec.u64(32); cdSize = rec.u64(40); cdOffset = rec.u64(48)
            } else throw ZipFormatException("Catatan ZIP64 tidak ditemukan")
        }

        // A negative value can come from a u64 above Long.MAX_VALUE. The 128 MiB cap also keeps
        // the toInt on the next line exact.
        if (cdSize < 0 || cdSize > MAX_CD_BYTES || cdOffset < 0 || cdOffset + cdSize > eocdAbs)
            throw ZipFormatException("Central directory ZIP tidak valid")

        val cd = readAt(cdOffset, cdSize.toInt())
        val out = ArrayList<ZipEntryInfo>()
        var p = 0
        // Entries are taken by walking the directory bytes in order, one 46-byte fixed header plus
        // its variable fields at a time.
        while (p + 46 <= cd.size) {
            if (cd.u32(p) != 0x02014b50L) throw ZipFormatException("Central directory ZIP rusak")
            val method = cd.u16(p + 10)
            val crc = cd.u32(p + 16)
            var comp = cd.u32(p + 20)
            var size = cd.u32(p + 24)
            val nameLen = cd.u16(p + 28)
            val extraLen = cd.u16(p + 30)
            val commentLen = cd.u16(p + 32)
            var local = cd.u32(p + 42)
            if (p + 46 + nameLen + extraLen + commentLen > cd.size) throw ZipFormatException("Central directory ZIP terpotong")
            val name = String(cd, p + 46, nameLen, Charsets.UTF_8)

            // The ZIP64 extra field (id 0x0001) lists only the saturated fields, always in the
            // order size, compressed size, local offset, so r moves forward only past the fields
            // that were present.
            if (size == 0xFFFFFFFFL || comp == 0xFFFFFFFFL || local == 0xFFFFFFFFL) {
                var q = p + 46 + nameLen
                val qEnd = q + extraLen
                while (q + 4 <= qEnd) {
                    val id = cd.u16(q); val sz = cd.u16(q + 2)
                    if (id == 0x0001) {
                        var r = q + 4
                        if (size == 0xFFFFFFFFL) { size = cd.u64(r); r += 8 }
                        if (comp == 0xFFFFFFFFL) { comp = cd.u64(r); r += 8 }
                        if (local == 0xFFFFFFFFL) local = cd.u64(r)
                        break
                    }
                    q += 4 + sz
                }
            }
            out.add(ZipEntryInfo(name, method, comp, size, local, crc))
            p += 46 + nameLen + extraLen + commentLen
        }
        return out
    }

    fun read(e: ZipEntryInfo, maxBytes: Int = MAX_ENTRY_BYTES): ByteArray {
        // Both sizes are checked before anything is allocated, so an entry claiming a huge size is
        // refused up front.
        if (e.size > maxBytes || e.compSize > maxBytes) throw ZipFormatException("Entri ${e.name} terlalu besar")
        val lh = readAt(e.localOffset, 30)
        if (lh.u32(0) != 0x04034b50L) throw ZipFormatException("Header lokal ${e.name} rusak")
        // The data starts after the 30-byte local header plus its own name and extra lengths,
        // which can differ from the ones in the central directory.
        val start = e.localOffset + 30 + lh.u16(26) + lh.u16(28)
        val raw = readAt(start, e.compSize.toInt())
        return when (e.method) {
            ZipEntry.STORED -> raw
            ZipEntry.DEFLATED -> inflate(raw, e.size.toInt(), e.name)
            else -> throw ZipFormatException("Metode kompresi ${e.method} pada ${e.name} tidak didukung")
        }
    }

    /** Salin byte entri yang masih terkompresi apa adanya ke [out] (tanpa inflate). */
    fun copyRaw(e: ZipEntryInfo, out: java.io.OutputStream) {
        val lh = readAt(e.localOffset, 30)
        if (lh.u32(0) != 0x04034b50L) throw ZipFormatException("Header lokal ${e.name} rusak")
        var pos = e.localOffset + 30 + lh.u16(26) + lh.u16(28)
        var left = e.compSize
        val buf = ByteArray(256 * 1024)
        while (left > 0) {
            val n = minOf(left, buf.size.toLong()).toInt()
            val bb = ByteBuffer.wrap(buf, 0, n)
            var p = pos
            while (bb.hasRemaining()) {
                val r = ch.read(bb, p)
                if (r <= 0) throw IOException("File berakhir lebih awal")
                p += r
            }
            out.write(buf, 0, n); pos += n; left -= n
        }
    }

    private fun inflate(raw: ByteArray, expected: Int, name: String): ByteArray {
        // nowrap mode is needed because ZIP stores raw deflate data with no zlib header or
        // trailer.
        val inf = Inflater(true)
        try {
            inf.setInput(raw)
            val out = ByteArray(expected)
            var off = 0
            while (off < expected) {
                val n = inf.inflate(out, off, expected - off)
                // A zero return together with a finished, starved or dictionary-waiting inflater
                // means no more output can come; the length check below turns that into an error.
                if (n == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary())) break
                off += n
            }
            if (off != expected) throw ZipFormatException("Dekompresi $name tidak lengkap")
            return out
        } catch (e: DataFormatException) {
            throw ZipFormatException("Entri $name tidak bisa didekompresi")
        } finally {
            // end() frees the inflater's native memory on every path.
            inf.end()
        }
    }

    /**
     * Tulis APK mini berisi AndroidManifest.xml, resources.arsc dan entri res/,
     * tanpa kompresi dan dengan data yang diratakan ke batas 4 byte.
     * Manifest dan resources.arsc selalu disertakan; entri res/ dilewati bila lebih
     * besar dari MAX_RES_ENTRY atau membuat total melebihi MAX_MINI_BYTES.
     * Mengembalikan false bila APK tidak berisi manifest.
     */
    fun writeMiniApk(dest: File): Boolean {
        // Sorting by rank and then by size puts the manifest first, resources.arsc second, and
        // then the smallest res/ entries, so the most entries fit under the total cap.
        val wanted = entries
            .filter { !it.name.endsWith("/") && (it.name == MANIFEST || it.name == "resources.arsc" || it.name.startsWith("res/")) }
            .sortedWith(compareBy({ rank(it.name) }, { it.size }))

        // Returning here happens before dest is opened, so no file is created.
        if (wanted.none { it.name == MANIFEST }) return false

        var total = 0L
        val cap = CountingOutputStream(BufferedOutputStream(FileOutputStream(dest), 8192))
        ZipOutputStream(cap).use { zos ->
            for (e in wanted) {
                val must = e.name == MANIFEST || e.name == "resources.arsc" // selalu disertakan
                // Only res/ entries are skipped for size. The two required entries are bounded
                // only by the 96 MiB limit passed to read.
                if (!must && (e.size > MAX_RES_ENTRY || total + e.size > MAX_MINI_BYTES)) continue
                val data = try {
                    read(e, MAX_MINI_BYTES.toInt())
                } catch (ex: IOException) {
                    if (must) throw ex else continue
                }
                total += data.size
                val crc = java.util.zip.CRC32().apply { update(data) }
                // ratakan awal data ke batas 4 byte dengan padding di field extra header lokal
                val align = 4
                val pendingHdr = 30 + e.name.toByteArray(Charsets.UTF_8).size
                // pad makes the data offset a multiple of 4. For example, with 100 bytes already
                // written and the name "res/a.png" (9 bytes), the header is 39 bytes, 139 % 4 is
                // 3, and pad is 1.
                val pad = ((align - (cap.count + pendingHdr) % align) % align).toInt()
                val zentry = ZipEntry(e.name).apply {
                    if (pad > 0) extra = ByteArray(pad)
                    // STORED entries need their size, compressed size and CRC set before
                    // putNextEntry, or ZipOutputStream throws.
                    method = ZipEntry.STORED; size = data.size.toLong(); compressedSize = data.size.toLong(); this.crc = crc.value
                }
                try {
                    zos.putNextEntry(zentry)
                    zos.write(data)
                    zos.closeEntry()
                } catch (_: ZipException) {
                    // entri yang gagal ditulis dilewati
                }
            }
        }
        return true
    }

    private fun rank(name: String): Int = when (name) {
        MANIFEST -> 0
        "resources.arsc" -> 1
        else -> 2
    }

    companion object {
        const val MANIFEST = "AndroidManifest.xml"
        private const val MAX_CD_BYTES = 128L * 1024 * 1024
        private const val MAX_ENTRY_BYTES = 16 * 1024 * 1024
        private const val MAX_MINI_BYTES = 96L * 1024 * 1024
        private const val MAX_RES_ENTRY = 4L * 1024 * 1024
    }
}

// ---- pembantu byte kecil ----
fun ByteArray.u16(o: Int): Int = (this[o].toInt() and 0xFF) or ((this[o + 1].toInt() and 0xFF) shl 8)
/**
 * All helpers read little-endian values, as ZIP does: bytes 50 4B 05 06 give 0x06054b50.
 */
fun ByteArray.u32(o: Int): Long = (u16(o).toLong()) or (u16(o + 2).toLong() shl 16)
/**
 * A value with the top bit set comes back negative, which the range checks in readDirectory
 * reject.
 */
fun ByteArray.u64(o: Int): Long = u32(o) or (u32(o + 4) shl 32)
fun ByteArray.i32(o: Int): Int = u32(o).toInt()
