/*
 * Replaces an app's launcher icon inside an APK with a user-chosen photo, re-signs the APK with
 * the developer key, and verifies the result. patch copies the input to a cache work directory and
 * decodes the photo once. It then opens the copy as ApkZip, resolves the icon's raster files
 * through the manifest and resources.arsc (falling back to PackageManager), and rewrites the
 * archive with re-rendered icons while dropping old v1 signature files. It then signs with
 * ApkSigner and checks the signer digest. Every failure surfaces as PatchException, and only the
 * signed output outlives the call.
 */
package com.game.play.data.signing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import com.android.apksig.ApkSigner
import com.game.play.data.verifier.ApkZip
import com.game.play.data.verifier.CertVerifier
import com.game.play.data.verifier.ManifestParser
import com.game.play.data.verifier.ResourceNames
import com.game.play.data.verifier.STRING_POOL
import com.game.play.data.verifier.VALUE_TYPE_REFERENCE
import com.game.play.data.verifier.XML
import com.game.play.data.verifier.XML_START_ELEMENT
import com.game.play.data.verifier.ZipEntryInfo
import com.game.play.data.verifier.i32
import com.game.play.data.verifier.u16
import com.game.play.data.verifier.u32
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry

/**
 * Ganti ikon aplikasi di dalam APK langsung di perangkat, lalu tanda tangani ulang dengan
 * kunci pengembang ([DevSigner]).
 *
 *  - Hanya berkas raster ikon (nama dari android:icon di manifest, varian "_round",
 *    serta foreground/background adaptive) yang diganti;
 *  - ikon vektor (XML) → berhenti dengan [PatchException], tidak diganti diam-diam;
 *  - entri lain disalin, tanda tangan v1 lama dibuang;
 *  - ukuran APK dibatasi dan sertifikat hasil SELALU diverifikasi.
 */
class ApkIconPatcher(private val context: Context) {

    /**
     * Carries a user-facing message; patch wraps every other exception into one of these.
     */
    class PatchException(message: String) : Exception(message)

    /**
     * @return file APK hasil patch + sudah ditandatangani dengan kunci developer.
     * Throw [PatchException] kalau ikon game ini tidak bisa diganti atau prosesnya gagal.
     */
    fun patch(apkUri: Uri, photoUri: Uri, progress: (String) -> Unit = {}): File {
        // The shared "patch" directory is emptied first, so files left by an earlier run never mix
        // with this one; two patch calls running at once would share it.
        val work = File(context.cacheDir, "patch").apply { mkdirs() }
            .also { dir -> dir.listFiles()?.forEach { it.delete() } }
        val src = File(work, "in.apk")
        val patched = File(work, "patched.apk")
        val signed = File(work, "signed.apk")

        try {
            progress("Menyalin APK…")
            // A null stream from the resolver and an I/O failure both end in PatchException, the
            // latter through the generic catch.
            context.contentResolver.openInputStream(apkUri)?.use { input ->
                FileOutputStream(src).use { output -> input.copyTo(output, bufferSize = 256 * 1024) }
            } ?: throw PatchException("File APK tidak bisa dibuka.")
            // The limit is checked after the copy, because the content URI gives no reliable size
            // beforehand.
            if (src.length() > MAX_BYTES) {
                throw PatchException("APK ini lebih dari 1,5 GB, terlalu besar untuk diubah di HP. Matikan pilihan ganti ikon, lalu ganti ikonnya langsung di proyek.")
            }

            // Foto di-decode sekali untuk semua berkas ikon.
            val photo = decodePhoto(photoUri)

            // The channel stays open only while targets are found and the patched copy is written;
            // signing works on files alone.
            FileInputStream(src).use { fis ->
                val zip = ApkZip(fis.channel, src.length())

                progress("Mencari berkas ikon…")
                // An empty list means no PNG or WebP file carries the icon name, which in practice
                // means the icon is vector XML.
                val targets = findTargets(zip, work)
                if (targets.isEmpty()) {
                    throw PatchException(
                        "Ikon APK ini berupa gambar vektor, jadi tidak bisa diganti otomatis. " +
                        "Matikan pilihan ganti ikon (foto tetap dipakai di halaman toko), " +
                        "atau ganti ikonnya di proyek sebelum build.")
                }

                progress("Mengganti ikon (${targets.size} berkas)…")
                writePatched(zip, targets, photo, patched)
            }

            progress("Menandatangani dengan kunci pengembang…")
            // Signs the patched file into a separate output, so a failed sign never leaves a
            // half-written file under the returned name.
            ApkSigner.Builder(listOf(DevSigner.signerConfig()))
                .setInputApk(patched)
                .setOutputApk(signed)
                .setCreatedBy("PorStore")
                .build()
                .sign()

            progress("Memeriksa hasil ubahan…")

            // The digest of the signed APK is compared with DevSigner's certificate; an empty
            // signer list counts as rejection.
            val signers = CertVerifier.signerSha256(context, signed)
            if (signers.isEmpty() || !CertVerifier.matches(DevSigner.certSha256(), signers)) {
                throw PatchException("APK hasil ubahan tidak diterima sistem Android, jadi tidak dikirim. APK aslinya tidak berubah. Matikan pilihan ganti ikon lalu coba lagi.")
            }
            // The caller owns the returned file; the finally block removes only the intermediate
            // copies.
            return signed
        } catch (e: PatchException) {
            // Existing PatchException messages pass through unchanged, and any partial signed
            // output is removed.
            signed.delete()
            throw e
        } catch (e: Exception) {
            signed.delete()
            // Falls back to the class name when the exception has no message.
            throw PatchException(
                "APK gagal disiapkan (${e.message ?: e.javaClass.simpleName}). " +
                "Coba lagi, atau matikan pilihan ganti ikon.")
        } finally {
            src.delete()
            patched.delete()
        }
    }

    // ── Pemilihan target ──────────────────────────────────────────────────────

    private class Target(val path: String, val kind: Kind)

    /** Jenis berkas ikon; menentukan cara foto digambar ke berkas itu. */
    private enum class Kind { LEGACY, ROUND, FOREGROUND, BACKGROUND }

    private fun findTargets(zip: ApkZip, dir: File): List<Target> {
        // The manifest is required because the application icon id comes from it.
        val manifest = zip.find("AndroidManifest.xml")?.let { zip.read(it) }
            ?: throw PatchException("AndroidManifest.xml tidak ditemukan di APK ini.")

        // A result of 0 means the application element has no icon attribute.
        val iconId = ResourceNames.applicationIconId(manifest)
        if (iconId == 0L) {
            throw PatchException("APK ini tidak punya ikon aplikasi (android:icon di manifest).")
        }
        // A missing table, or one over MAX_ARSC, becomes null rather than an error, so name lookup
        // falls back to PackageManager.
        val arsc = zip.find("resources.arsc")?.let { runCatching { zip.read(it, MAX_ARSC) }.getOrNull() }

        fun nameOf(id: Long): String? = arsc?.let { ResourceNames.entryName(it, id) }

        // Tries the table parse first, then the platform's own resource lookup; if both fail the
        // icon cannot be located.
        val name = nameOf(iconId)
            ?: nameFromPackageManager(zip, dir, iconId)
            ?: throw PatchException("Nama ikon di dalam APK ini tidak bisa dibaca, jadi ikonnya tidak bisa diganti.")

        // Path berkas → jenisnya; jenis yang pertama tercatat dipertahankan.
        val out = LinkedHashMap<String, Kind>()
        fun addRasters(nm: String, kind: Kind) {
            for (p in findTargetsRaster(zip, nm)) out.putIfAbsent(p, kind)
        }
        addRasters(name, Kind.LEGACY)
        addRasters("${name}_round", Kind.ROUND)
        // Monochrome tidak diganti; desain aslinya tetap dipakai.

        // XML adaptive dengan nama ikon yang sama: drawable foreground/background-nya
        // di-resolve lewat resources.arsc, lalu rasternya ikut jadi target.
        zip.entries.filter { rx(name, "xml").matches(it.name) }.forEach { xml ->
            val refs = adaptiveRefs(zip.read(xml))
            listOf(
                "foreground" to Kind.FOREGROUND,
                "background" to Kind.BACKGROUND,
            ).forEach { (attr, kind) ->
                val refId = refs[attr] ?: return@forEach
                // Layer names come only from resources.arsc; without it the adaptive layers are
                // skipped.
                nameOf(refId)?.let { pn -> addRasters(pn, kind) }
            }
        }
        return out.map { Target(it.key, it.value) }
    }

    /**
     * The ext argument is inserted unescaped, so callers can pass an alternation such as
     * "(png|webp)". The name is escaped, and any density or qualifier directory matches, for
     * example res/mipmap-xxhdpi-v4/ic_launcher.png.
     */
    private fun rx(name: String, ext: String) = Regex(
        "^res/[^/]*(mipmap|drawable)[^/]*/${Regex.escape(name)}\\.$ext$", RegexOption.IGNORE_CASE)

    private fun findTargetsRaster(zip: ApkZip, name: String): List<String> =
        zip.entries.filter { rx(name, "(png|webp)").matches(it.name) }.map { it.name }

    /** Cadangan: minta PackageManager (= pakai resources.arsc milik Android sendiri). */
    private fun nameFromPackageManager(zip: ApkZip, dir: File, iconId: Long): String? {
        // The mini.apk file is always deleted, even when the lookup succeeds or throws.
        val mini = File(dir, "mini.apk")
        return try {
            if (!zip.writeMiniApk(mini)) return null
            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(mini.absolutePath, 0) ?: return null
            val app = info.applicationInfo ?: return null
            // An ApplicationInfo from an archive has no source path set, so both are pointed at
            // the file before resources can be loaded from it.
            app.sourceDir = mini.absolutePath
            app.publicSourceDir = mini.absolutePath
            // Resource ids are 32-bit values; the Long is narrowed back for the platform API.
            pm.getResourcesForApplication(app).getResourceEntryName(iconId.toInt())
        } catch (_: Exception) {
            null
        } finally {
            mini.delete()
        }
    }

    /**
     * Dari XML adaptive biner: nama tag (mis. foreground/background) → id resource yang
     * dirujuk atribut android:drawable-nya. Best-effort: gagal parse → hasil kosong/sebagian.
     */
    private fun adaptiveRefs(b: ByteArray): Map<String, Long> {
        // Walks Android's binary XML chunks: 0x0003 is the document header, 0x0001 a string pool
        // and 0x0102 a start-element chunk.
        val refs = HashMap<String, Long>()
        try {
            if (b.size < 8 || b.u16(0) != XML) return refs
            // The declared document size is capped at the array length so a bad header cannot push
            // the loop past the data.
            val end = minOf(b.size.toLong(), b.u32(4)).toInt()
            var pos = b.u16(2)
            var strings = emptyList<String>()
            while (pos + 8 <= end) {
                val type = b.u16(pos)
                val size = b.u32(pos + 4).toInt()
                // A chunk size under its own header, or one running past the array, stops the walk
                // and keeps any refs already found.
                if (size < 8 || pos + size > b.size) break
                when (type) {
                    STRING_POOL -> strings = ManifestParser.readStringPool(b, pos)
                    XML_START_ELEMENT -> {
                        val tag = strings.getOrNull(b.i32(pos + 20))
                        val attrStart = b.u16(pos + 24)
                        val attrSize = b.u16(pos + 26)
                        val attrCount = b.u16(pos + 28)
                        for (i in 0 until attrCount) {
                            val a = pos + 16 + attrStart + i * attrSize
                            // Within each attribute record, offset 4 holds the name index, byte 15
                            // the value type and offset 16 the referenced resource id.
                            val isDrawable = strings.getOrNull(b.i32(a + 4)) == "drawable"
                            val isReference = (b[a + 15].toInt() and 0xFF) == VALUE_TYPE_REFERENCE
                            if (tag != null && isDrawable && isReference) {
                                refs[tag] = b.u32(a + 16)
                            }
                        }
                    }
                }
                pos += size
            }
        } catch (_: Exception) { }
        return refs
    }

    // ── Raster ────────────────────────────────────────────────────────────────

    /** Decode + sampling, sisi foto tidak diperkecil di bawah [MAX_PHOTO] (hemat RAM). */
    private fun decodePhoto(uri: Uri): Bitmap {
        // The first pass reads only the dimensions. If that fails, outWidth stays negative and the
        // sample remains 1.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // The sample doubles only while both halved sides stay at least MAX_PHOTO. For a 4000x3000
        // photo: 2000 and 1500 pass, so sample becomes 2; 1000 fails, so decoding gives 2000x1500.
        while (opts.outWidth / (sample * 2) >= MAX_PHOTO && opts.outHeight / (sample * 2) >= MAX_PHOTO) {
            sample *= 2
        }
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, decode) }
            ?: throw PatchException("Foto tidak bisa dibuka.")
    }

    /** Render satu varian ikon untuk ukuran aslinya (foto di-crop persegi di tengah). */
    private fun render(photo: Bitmap, kind: Kind, w: Int, h: Int): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // Centered square crop: for a 2000x1500 photo, side is 1500 and src is (250, 0, 1750,
        // 1500).
        val side = minOf(photo.width, photo.height)
        val src = Rect(
            (photo.width - side) / 2, (photo.height - side) / 2,
            (photo.width + side) / 2, (photo.height + side) / 2,
        )
        val whole = Rect(0, 0, w, h)

        when (kind) {
            // ROUND dipotong lingkaran, LEGACY kotak bersudut membulat.
            Kind.ROUND, Kind.LEGACY -> {
                val path = Path().apply {
                    if (kind == Kind.ROUND) {
                        addCircle(w / 2f, h / 2f, minOf(w, h) / 2f, Path.Direction.CW)
                    } else {
                        // The corner radius is 18% of the width; a 192-pixel icon gets 34.56.
                        val r = w * 0.18f
                        addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()),
                            r, r, Path.Direction.CW)
                    }
                }
                canvas.clipPath(path)
                canvas.drawBitmap(photo, src, whole, paint)
            }
            Kind.FOREGROUND -> {
                // Foto diperkecil ke FOREGROUND_SCALE di tengah kanvas.
                val insetX = (w * (1 - FOREGROUND_SCALE) / 2f).toInt()
                val insetY = (h * (1 - FOREGROUND_SCALE) / 2f).toInt()
                canvas.drawBitmap(photo, src, Rect(insetX, insetY, w - insetX, h - insetY), paint)
            }
            // Background adaptive: foto menutupi seluruh kanvas.
            Kind.BACKGROUND -> canvas.drawBitmap(photo, src, whole, paint)
        }
        return out
    }

    /** Encode sesuai format asli: WebP (lossless di Android 11+) atau PNG. */
    private fun encode(bitmap: Bitmap, path: String): ByteArray {
        val bos = ByteArrayOutputStream()
        // The format is chosen by the file's extension, so the entry keeps its name and any
        // resource table paths still match.
        val ok = if (path.endsWith(".webp", true)) {
            val fmt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSLESS
            else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            bitmap.compress(fmt, 100, bos)
        } else {
            // PNG is lossless; its quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        }
        if (!ok) throw PatchException("Ikon baru gagal disimpan.")
        return bos.toByteArray()
    }

    // ── Tulis output ──────────────────────────────────────────────────────────

    private fun isV1Signature(name: String): Boolean {
        val n = name.uppercase()
        // Matches JAR-signature files under META-INF, case-insensitively; the old signatures would
        // not cover the replaced icons, and new ones come from ApkSigner.
        return n.startsWith("META-INF/") &&
            (n == "META-INF/MANIFEST.MF" || n.endsWith(".SF") || n.endsWith(".RSA") ||
                n.endsWith(".DSA") || n.endsWith(".EC"))
    }

    private fun writePatched(zip: ApkZip, targets: List<Target>, photo: Bitmap, dest: File) {
        val byPath = targets.associate { it.path to it.kind }
        ApkZipWriter(dest).use { writer ->
            for (entry in zip.entries) {
                // Directory entries are left out of the rewritten archive.
                if (entry.name.endsWith("/")) continue
                if (isV1Signature(entry.name)) continue
                val kind = byPath[entry.name]
                if (kind == null) {
                    writer.copy(zip, entry)
                    continue
                }
                // Only the header matters here; the 8 MB cap bounds the read of a single icon.
                val bytes = zip.read(entry, 8 * 1024 * 1024)
                val dims = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, dims)
                // If the original bytes do not decode, the icon is rendered at 192x192.
                val w = if (dims.outWidth > 0) dims.outWidth else 192
                val h = if (dims.outHeight > 0) dims.outHeight else 192
                val rendered = render(photo, kind, w, h)
                val data = encode(rendered, entry.name)
                // Kompresi mengikuti metode entri aslinya.
                writer.addBytes(entry.name, data, deflate = entry.method != ZipEntry.STORED)
            }
            // finish runs inside use, before the writer is closed.
            writer.finish()
        }
    }

    private companion object {
        const val FOREGROUND_SCALE = 0.72f              // skala foto di foreground adaptive
        const val MAX_BYTES = 1500L * 1024 * 1024       // 1,5 GB batas patch di HP
        /**
         * Used as a lower bound: sampling never shrinks both sides below this.
         */
        const val MAX_PHOTO = 1024                      // batas bawah sisi foto saat sampling
        /**
         * Upper read size for resources.arsc, 96 MiB.
         */
        const val MAX_ARSC = 96 * 1024 * 1024
    }
}
