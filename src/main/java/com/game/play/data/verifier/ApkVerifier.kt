/*
 * Inspects a user-picked APK or AAB through a ContentResolver and turns what it can read into an
 * ApkVerificationResult holding an ordered list of checks. inspect first rejects the file by
 * extension, size and ZIP header. It then either hands AAB files to inspectAab or, for APKs,
 * parses the manifest from the archive and, when ApkZip can write a mini APK to the cache, lets
 * PackageManager refine the package, version, label and icon. Icons end up as 512-pixel PNGs in
 * the cache "icons" directory through savePng. Read failures never fail the result; they only
 * lower the data check to WARNING so the package can be entered by hand.
 */
package com.game.play.data.verifier

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.graphics.drawable.toBitmap
import java.util.Locale

/**
 * Membaca metadata APK/AAB secara lokal.
 *
 * Manifest dibaca langsung dari ZIP, lalu APK mini ditulis ke cache agar PackageInfo + resources
 * bisa dipakai untuk label & ikon. Jika gagal, package harus diisi manual.
 */
class ApkVerifier(
    private val context: Context,
    private val maxBytes: Long = 25L * 1024 * 1024 * 1024
) {

    /**
     * Returns FAIL with a single check at the first gate that rejects the file. Matching uses the
     * lowercased display name, so "GAME.APK" passes.
     */
    fun inspect(resolver: ContentResolver, uri: Uri, displayName: String, size: Long): ApkVerificationResult {
        val checks = mutableListOf<VerificationCheck>()
        val lowerName = displayName.lowercase()
        val isAab = lowerName.endsWith(".aab")
        if (!lowerName.endsWith(".apk") && !lowerName.endsWith(".apk.rop") && !isAab) {
            checks += VerificationCheck("Nama file", CheckState.FAIL, "Pilih file APK atau AAB")
            return ApkVerificationResult(CheckState.FAIL, checks = checks)
        }
        // Zero or negative sizes are rejected like oversize ones; maxBytes defaults to 25 × 1024³
        // bytes.
        if (size <= 0 || size > maxBytes) {
            checks += VerificationCheck("Ukuran file", CheckState.FAIL, "File kosong atau lebih dari 25 GB")
            return ApkVerificationResult(CheckState.FAIL, checks = checks)
        }
        // A missing stream gives -1 and a short read gives fewer than 4, and both fall into the
        // format failure below. The four bytes compared are the signature a ZIP archive starts
        // with.
        val header = ByteArray(4)
        val read = resolver.openInputStream(uri)?.use { it.read(header) } ?: -1
        if (read != 4 || !header.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))) {
            checks += VerificationCheck("Format file", CheckState.FAIL, "Ini bukan file APK atau AAB yang benar.")
            return ApkVerificationResult(CheckState.FAIL, checks = checks)
        }

        checks += VerificationCheck("Format file", CheckState.PASS, "$displayName · ${formatSize(size)}")
        // This check is always PASS; it only tells the user about checks done after upload.
        checks += VerificationCheck(
            "Pemeriksaan server",
            CheckState.PASS,
            "Setelah dikirim, server memeriksa tanda tangan, sertifikat, dan nomor versi APK."
        )

        // AAB files skip the mini APK and PackageManager path entirely.
        if (isAab) return inspectAab(resolver, uri, checks)

        var manifestPkg: String? = null
        var manifestVName: String? = null
        // The version code stays 0 when neither the manifest nor PackageManager supplies one.
        var manifestVCode = 0L
        var manifestLabel: String? = null
        var failDetail: String? = null
        var iconFile: java.io.File? = null

        // nanoTime gives each call its own file name; the file is removed in finally whether or
        // not anything succeeded.
        val tempMini = java.io.File(context.cacheDir, "inspect-${System.nanoTime()}.apk")
        try {
            // If the resolver returns no descriptor, nothing is read and the result ends as a
            // WARNING with no detail text.
            resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                java.io.FileInputStream(pfd.fileDescriptor).use { stream ->
                    val ch = stream.channel
                    val zip = ApkZip(ch, ch.size())
                    // Baca manifest langsung — ambil pkg/version/label mentah sebelum APK mini
                    val mEntry = zip.find("AndroidManifest.xml")
                    if (mEntry != null) {
                        // Values taken here survive even if a later step throws, because the catch
                        // only records failDetail.
                        ManifestParser.parse(zip.read(mEntry))?.let {
                            manifestPkg = it.packageName
                            manifestVName = it.versionName
                            manifestVCode = it.versionCode
                            manifestLabel = it.label
                        }
                    }
                    // Coba buat APK mini untuk PackageManager/resources
                    if (zip.writeMiniApk(tempMini)) {
                        val pm = context.packageManager
                        val pkgInfo = pm.getPackageArchiveInfo(tempMini.absolutePath, 0)
                        val ai = pkgInfo?.applicationInfo
                        if (pkgInfo != null && ai != null) {
                            // Pointing both source dirs at the temp file lets
                            // getResourcesForApplication load resources from the archive; without
                            // this, the resource lookup has no APK to read.
                            ai.sourceDir = tempMini.absolutePath
                            ai.publicSourceDir = tempMini.absolutePath

                            if (pkgInfo.packageName != null) manifestPkg = pkgInfo.packageName
                            if (pkgInfo.versionName != null) manifestVName = pkgInfo.versionName
                            // The version code is always replaced here. The name and package, by
                            // contrast, keep the manifest value when PackageManager gives null.
                            manifestVCode = PackageInfoCompat.getLongVersionCode(pkgInfo)

                            // Resolve label via resources, lalu nonLocalizedLabel
                            val res = runCatching { pm.getResourcesForApplication(ai) }.getOrNull()
                            // The resource label wins, then nonLocalizedLabel. A blank label, or
                            // one equal to the package name, is ignored so the manifest label
                            // stays.
                            val pmLabel = when {
                                ai.labelRes != 0 && res != null ->
                                    runCatching { res.getText(ai.labelRes).toString() }.getOrNull()
                                else -> null
                            } ?: ai.nonLocalizedLabel?.toString()
                            if (!pmLabel.isNullOrBlank() && pmLabel != pkgInfo.packageName) manifestLabel = pmLabel

                            // The icon is written to a PNG before finally deletes tempMini, so the
                            // returned file does not depend on the temp APK.
                            iconFile = runCatching { extractIcon(ai, res, zip) }.getOrNull()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Caught failures only feed the WARNING text; a message such as "Permission denied" is
            // appended in parentheses to the data message.
            failDetail = e.message ?: e.javaClass.simpleName
        } finally {
            tempMini.delete()
        }

        // Simpulkan status data
        val basicDataStatus: VerificationCheck = if (manifestPkg == null) {
            VerificationCheck("Data APK", CheckState.WARNING,
                "Package dan versi tidak terbaca otomatis${failDetail?.let { " ($it)" } ?: ""}. Isi package secara manual.")
        } else {
            VerificationCheck("Data APK", CheckState.PASS, "$manifestPkg · v${manifestVName ?: "?"}")
        }

        checks += basicDataStatus
        // Every earlier check is PASS at this point, so the status mirrors the data check.
        val hasWarning = checks.any { it.state == CheckState.WARNING }
        return ApkVerificationResult(
            state = if (hasWarning) CheckState.WARNING else CheckState.PASS,
            packageName = manifestPkg,
            appName = manifestLabel,
            versionName = manifestVName,
            versionCode = manifestVCode,
            checks = checks,
            iconFile = iconFile
        )
    }

    /**
     * Relies on AabInspector for all metadata; no temp file is written, so no cleanup step is
     * needed.
     */
    private fun inspectAab(
        resolver: ContentResolver,
        uri: Uri,
        checks: MutableList<VerificationCheck>
    ): ApkVerificationResult {
        var meta: AabMeta? = null
        var iconFile: java.io.File? = null
        var failDetail: String? = null
        try {
            resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                java.io.FileInputStream(pfd.fileDescriptor).use { stream ->
                    val ch = stream.channel
                    val zip = ApkZip(ch, ch.size())
                    val m = AabInspector.inspect(zip)
                    meta = m
                    // A decoded icon bitmap from meta is preferred. Only without one is the icon
                    // name searched in the archive, and a failure there just leaves iconFile null.
                    iconFile = m?.icon?.let { savePng(it) }
                        ?: m?.iconName?.let { runCatching { fallbackIconByName(zip, it) }.getOrNull() }
                }
            }
        } catch (e: Exception) {
            failDetail = e.message ?: e.javaClass.simpleName
        }

        // Same rule as for APKs: a missing package yields WARNING with any caught message
        // appended.
        val basicDataStatus: VerificationCheck = if (meta?.packageName == null) {
            VerificationCheck(
                "Data AAB", CheckState.WARNING,
                "Package dan versi tidak terbaca otomatis${failDetail?.let { " ($it)" } ?: ""}. Isi package secara manual."
            )
        } else {
            VerificationCheck("Data AAB", CheckState.PASS, "${meta.packageName} · v${meta.versionName ?: "?"}")
        }
        checks += basicDataStatus
        val hasWarning = checks.any { it.state == CheckState.WARNING }
        return ApkVerificationResult(
            state = if (hasWarning) CheckState.WARNING else CheckState.PASS,
            packageName = meta?.packageName,
            appName = meta?.label,
            versionName = meta?.versionName,
            versionCode = meta?.versionCode ?: 0,
            checks = checks,
            iconFile = iconFile
        )
    }

    /**
     * Every call first empties the icons directory, so only the newest icon file exists; a File
     * returned by an earlier call is deleted by the next one.
     */
    private fun savePng(bitmap: android.graphics.Bitmap): java.io.File {
        val dir = java.io.File(context.cacheDir, "icons").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val out = java.io.File(dir, "apk-icon-${System.nanoTime()}.png")
        java.io.FileOutputStream(out).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    /** Decode ikon dari resource app: density-aware, lalu fallback per-density bitmap dari ZIP. */
    private fun extractIcon(ai: ApplicationInfo, res: Resources?, zip: ApkZip): java.io.File? {
        // Falls back to the logo when no icon resource is set; with neither, or with no Resources,
        // there is no icon.
        val resId = if (ai.icon != 0) ai.icon else ai.logo
        if (resId == 0 || res == null) return null
        val bitmap = runCatching {
            // Requests the xxxhdpi variant and draws it into a 512×512 bitmap; any exception here
            // just moves on to the raw-file fallback.
            res.getDrawableForDensity(resId, DisplayMetrics.DENSITY_XXXHIGH, null)
                ?.toBitmap(ICON_SIZE, ICON_SIZE)
        }.getOrNull()
        if (bitmap != null) return savePng(bitmap)

        // Fallback: entry mentah per-densitas via nama resource terurai (mis. mipmap-*/ic_launcher_round.png)
        val resName = runCatching { res.getResourceEntryName(resId) }.getOrNull() ?: return null
        return fallbackIconByName(zip, resName)
    }

    /** Cari bitmap PNG/WEBP dengan nama <name> di res/, pakai yang terbesar (densitas tertinggi). */
    private fun fallbackIconByName(zip: ApkZip, entryName: String): java.io.File? {
        // For entryName "ic_launcher", both "res/mipmap-xxxhdpi-v4/ic_launcher.png" and
        // "base/res/drawable/IC_LAUNCHER.webp" match, while an XML icon or a deeper path does not.
        // The optional base/ prefix covers the bundle module layout.
        val rx = Regex("^(?:base/)?res/[^/]*(mipmap|drawable)[^/]*/" + Regex.escape(entryName) + "\\.(png|webp)$", RegexOption.IGNORE_CASE)
        // The matching entry with the largest recorded size stands in for the highest density; no
        // match returns null.
        val best = zip.entries.filter { rx.matches(it.name) }.maxByOrNull { it.size } ?: return null
        val data = zip.read(best)
        // Undecodable data returns null; otherwise the bitmap is scaled to 512×512 regardless of
        // its aspect ratio.
        val bmp = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return savePng(android.graphics.Bitmap.createScaledBitmap(bmp, ICON_SIZE, ICON_SIZE, true))
    }

    /**
     * Uses binary units with US formatting. 3,000,000,000 bytes gives "2.79 GB" and 1,572,864
     * gives "1.5 MB". 500,000 gives "488 KB" by integer division, so anything under 1024 bytes
     * shows "0 KB".
     */
    private fun formatSize(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824.0)
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        else -> "${bytes / 1024} KB"
    }

    private companion object {
        /**
         * Edge length in pixels for every saved icon.
         */
        const val ICON_SIZE = 512
    }
}
