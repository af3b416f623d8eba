/*
 * Turns a local image file into a small square base64 JPEG. It reads only the bounds first, then
 * decodes with a power-of-two subsample. Next it center-crops to a square and scales to 128 px.
 * Finally it lowers the JPEG quality until the bytes fit the cap. A blank path, a missing file, an
 * undecodable image, an oversize result or any exception yields null.
 */
package com.game.play.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

object AvatarUtil {
    private const val SIZE = 128
    // Maximum size of the encoded JPEG before base64 (55 KB).
    private const val MAX_BYTES = 55 * 1024

    /** Downscales + center-crops the image at [path] and returns it as a base64 JPEG,
     *  or null if it can't be read or doesn't fit the size cap. */
    fun toBase64(path: String): String? {
        if (path.isBlank()) return null
        return try {
            val f = File(path)
            if (!f.isFile) return null
            // Cheap subsample on decode to avoid loading a huge bitmap.
            var sample = 1
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            // Doubles the sample while both halved sides stay at least SIZE. For 1000x800 the
            // sample goes 1, 2, 4 and stops, since 1000/8 is 125.
            while (opts.outWidth / (sample * 2) >= SIZE && opts.outHeight / (sample * 2) >= SIZE) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            // decodeFile gives null when the file can't be decoded.
            val src = BitmapFactory.decodeFile(path, decodeOpts) ?: return null
            val side = minOf(src.width, src.height)
            val cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
            val scaled = Bitmap.createScaledBitmap(cropped, SIZE, SIZE, true)

            // Encode out; if it ends up too large back off the quality until it
            // fits the payload cap.
            var quality = 80
            var bytes: ByteArray
            // Tries qualities 80, 65, 50 and 35, stopping early once the bytes fit.
            do {
                val bos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                bytes = bos.toByteArray()
                quality -= 15
            } while (bytes.size > MAX_BYTES && quality > 20)
            if (bytes.size > MAX_BYTES) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }
}
