/*
 * Wraps a content Uri as an upload source with a known name, byte size and MIME type, and turns
 * any byte range of it into a fixed-length OkHttp request body. The companion factory reads the
 * name and size from the resolver. Each time a body is written, openAt opens a fresh stream
 * positioned at the range start, so the same body can be written again and separate ranges can be
 * sent as chunks. onSent reports the running byte count of the current write.
 */
package com.game.play.data.api

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Sumber file yang dikirim persis apa adanya (byte-for-byte). Bisa dibaca mulai dari
 * offset tertentu: lewat posisi channel FileDescriptor, atau dengan melewati byte
 * pada stream biasa jika itu gagal.
 */
class UploadSource(
    private val resolver: ContentResolver,
    val uri: Uri,
    val name: String,
    val size: Long,
    val mime: String,
) {
    /** Buka stream yang sudah melewati [offset] byte. */
    private fun openAt(offset: Long): InputStream {
        // Offset zero needs no positioning, so the plain stream is returned directly.
        if (offset == 0L) return resolver.openInputStream(uri)
            ?: throw IOException("File tidak bisa dibaca.")
        try {
            // Seeking the file channel avoids reading through the skipped bytes; any failure here,
            // including a null descriptor, falls through to the skip loop below.
            val pfd = resolver.openFileDescriptor(uri, "r")
            if (pfd != null) {
                val fis = object : FileInputStream(pfd.fileDescriptor) {
                    // Closing the stream also closes the ParcelFileDescriptor, so the caller's use
                    // block releases both.
                    override fun close() = try { super.close() } finally { pfd.close() }
                }
                try {
                    fis.channel.position(offset)
                    return fis
                } catch (e: Exception) {
                    // The stream is closed to release the descriptor before falling back to
                    // skipping.
                    fis.close()
                }
            }
        } catch (_: Exception) { /* jatuh ke skip berbasis loop di bawah */ }
        val stream = resolver.openInputStream(uri) ?: throw IOException("File tidak bisa dibaca.")
        var remaining = offset
        // skip may move fewer bytes than asked, or none; with no progress, a single read either
        // consumes one byte or reveals end of file. Example: offset 10, skip returns 4 and then 0,
        // the read consumes one byte, so remaining goes 10→6→5 and the loop continues.
        while (remaining > 0) {
            val skipped = stream.skip(remaining)
            if (skipped <= 0) {
                if (stream.read() < 0) throw IOException("File berakhir lebih awal")
                remaining -= 1
            } else remaining -= skipped
        }
        return stream
    }

    /** RequestBody berukuran tetap yang membaca [length] byte mulai [offset]. */
    fun body(offset: Long, length: Long, contentType: String, onSent: (Long) -> Unit = {}): RequestBody =
        object : RequestBody() {
            override fun contentType() = contentType.toMediaType()
            // writeTo must deliver exactly this many bytes, so a file that ends early throws
            // instead of sending a short body.
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                openAt(offset).use { input ->
                    val buf = ByteArray(64 * 1024)
                    var left = length
                    var sent = 0L
                    while (left > 0) {
                        // Each read is capped at the bytes still owed, so the last chunk never
                        // overshoots. Example: length 100000 gives one 65536-byte read, then reads
                        // totalling 34464.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        if (n < 0) throw IOException("File berakhir lebih awal")
                        sink.write(buf, 0, n)
                        left -= n
                        sent += n
                        // onSent gets the cumulative count since this write began, not the chunk
                        // size.
                        onSent(sent)
                    }
                }
            }
        }

    companion object {
        fun from(
            resolver: ContentResolver,
            uri: Uri,
            fallbackName: String = "file",
            forceName: String? = null,
            fallbackMime: String = "application/octet-stream",
        ): UploadSource {
            var name: String? = null
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        name = c.getString(0)
                        // A null size column leaves size at -1, which triggers the descriptor
                        // fallback below.
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
            // If the asset descriptor also reports no length, the size stays negative and the next
            // line fails.
            if (size < 0) size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            if (size < 0) throw IOException("Ukuran file tidak bisa dibaca.")
            val mime = resolver.getType(uri) ?: fallbackMime
            // forceName wins over the provider name, which wins over fallbackName. Every character
            // other than ASCII letters, digits, dot, underscore and hyphen becomes an underscore,
            // e.g. "my file (1).apk" → "my_file__1_.apk".
            val raw = (forceName ?: name ?: fallbackName)
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
            return UploadSource(resolver, uri, raw, size, mime)
        }
    }
}
