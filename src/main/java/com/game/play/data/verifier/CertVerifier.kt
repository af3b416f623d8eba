/*
 * Reads the signing certificates of an APK archive on disk through PackageManager, turns each into
 * a lowercase SHA-256 hex string, and checks an expected fingerprint against that set.
 * signerSha256 builds the set, and matches compares against it. On any failure the set is empty,
 * so matches then returns false.
 */
package com.game.play.data.verifier

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * VERIFIKASI SIGNER APK ARSIP.
 *
 * Memakai `PackageManager.getPackageArchiveInfo`.
 * Di API 28+ dipakai `SigningInfo`: `apkContentsSigners` mencakup SEMUA signer;
 * `signingCertificateHistory` HANYA ditambahkan pada APK dengan SIGNER TUNGGAL,
 * TIDAK untuk APK multi-signer.
 */
object CertVerifier {

    /** Normalisasi fingerprint: buang ":" dan spasi di tepi, lowercase hex. */
    fun normalize(fingerprint: String): String =
        fingerprint.replace(":", "").trim().lowercase()

    /** True bila [expected] (bisa berformat `AB:CD:…` / hex polos) cocok dengan salah satu [signers]. */
    fun matches(expected: String, signers: Set<String>): Boolean {
        // Normalizing strips colons, trims and lowercases, so " AB:CD " and "abcd" both become
        // "abcd".
        val want = normalize(expected)
        // A fingerprint that is empty after normalization never matches, even when the signer set
        // contains an empty string.
        if (want.isEmpty()) return false
        // Signers are normalized too, so a set holding colon-separated fingerprints still compares
        // equal.
        return signers.any { normalize(it) == want }
    }

    /** SHA-256 hex lowercase dari byte tanda tangan sertifikat. */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Kumpulkan SHA-256 tanda tangan signer dari [file] APK (arsip). Kosong bila gagal.
     *
     * Di API 28+: signer diambil dari `apkContentsSigners`. `signingCertificateHistory`
     * ditambahkan hanya untuk signer TUNGGAL; untuk APK multi-signer history diabaikan.
     */
    fun signerSha256(context: Context, file: File): Set<String> {
        return try {
            val pm = context.packageManager
            val hashes = mutableSetOf<String>()
            // API 28 and above read SigningInfo; older versions fall back to the deprecated
            // signatures array.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val flags = android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                // A null result means the archive could not be parsed, which gives an empty set
                // instead of an exception.
                val info = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return emptySet()
                val signingInfo = info.signingInfo ?: return emptySet()
                signingInfo.apkContentsSigners?.forEach { hashes.add(sha256Hex(it.toByteArray())) }
                // With a single signer, the certificate history adds earlier rotated certificates,
                // so an older fingerprint still matches a rotated key.
                if (!signingInfo.hasMultipleSigners()) {
                    signingInfo.signingCertificateHistory?.forEach { hashes.add(sha256Hex(it.toByteArray())) }
                }
            } else {
                @Suppress("DEPRECATION")
                val flags = android.content.pm.PackageManager.GET_SIGNATURES
                @Suppress("DEPRECATION")
                val info = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return emptySet()
                @Suppress("DEPRECATION")
                info.signatures?.forEach { hashes.add(sha256Hex(it.toByteArray())) }
            }
            // Using a set collapses a certificate that appears in both apkContentsSigners and the
            // history into one hash.
            hashes
        } catch (_: Exception) {
            // Every exception while reading or hashing is reported as an empty set.
            emptySet()
        }
    }
}
