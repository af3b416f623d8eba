/*
 * Hashes the running app's own first signing certificate with SHA-256 and compares it with an
 * expected fingerprint. The outcome is one of four Result values. currentCertSha256 returns null
 * when there is no certificate or a lookup fails. check maps null to UNKNOWN and a blank
 * expectation to NOT_CONFIGURED. Otherwise exact string equality gives OK or MISMATCH.
 */
package com.game.play.data.verifier

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object IntegrityCheck {

    enum class Result { OK, NOT_CONFIGURED, MISMATCH, UNKNOWN }

    /**
     * SHA-256 (hex lowercase, tanpa ":") dari cert signing APP INI yang sedang jalan.
     */
    fun currentCertSha256(context: Context): String? = try {
        val pm = context.packageManager
        val cert: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only the first signer is used, so an app with several signers is judged by its first
            // certificate alone.
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.firstOrNull()?.toByteArray()
        }
        // Each byte becomes two lowercase hex digits, which gives a 64-character string for the
        // 32-byte digest.
        cert?.let { MessageDigest.getInstance("SHA-256").digest(it) }
            ?.joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        null
    }

    /** Bandingkan cert app dengan fingerprint yang diharapkan (kosong = belum dikonfigurasi). */
    fun check(context: Context): Result {
        val expected = "".replace(":", "").lowercase()
        if (expected.isBlank()) return Result.NOT_CONFIGURED
        val current = currentCertSha256(context) ?: return Result.UNKNOWN
        // Comparison is exact, so the expected value must already be lowercase hex without colons.
        return if (current == expected) Result.OK else Result.MISMATCH
    }
}
