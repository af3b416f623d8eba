/*
 * Keeps one RSA signing key pair in the Android Keystore under a fixed alias, creating it with a
 * self-signed certificate on first use. It exposes that key as an apksig signer config and as a
 * certificate fingerprint. Both public methods call ensureKey before reading the entry, so either
 * may be called first, and every call after the first reuses the same key and certificate.
 */
package com.game.play.data.signing

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.android.apksig.ApkSigner
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * Kunci tanda tangan pengembang (developer signing key).
 *
 * Kunci dibuat sekali di Android Keystore lalu dipakai ulang.
 */
object DevSigner {
    private const val ALIAS = "porstore_dev_signing_v1"

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ensureKey(ks: KeyStore) {
        // A key is generated only when the alias is absent, so the key and its fingerprint stay
        // stable across calls.
        if (ks.containsAlias(ALIAS)) return
        val notAfter = Calendar.getInstance().apply { set(2060, Calendar.JANUARY, 1) }.time
        // The serial comes from the current time in milliseconds, and notBefore is set 86,400,000
        // ms (one day) earlier, so the certificate is already valid when it is created.
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            .setCertificateSubject(X500Principal("CN=PorStore Developer, O=PorStore"))
            .setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
            .setCertificateNotBefore(Date(System.currentTimeMillis() - 86_400_000L))
            .setCertificateNotAfter(notAfter)
            .build()
        // Generating inside the AndroidKeyStore provider stores the pair under the alias directly;
        // the returned pair itself is not kept.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
            initialize(spec); generateKeyPair()
        }
    }

    /** Konfigurasi penanda untuk apksig. */
    fun signerConfig(): ApkSigner.SignerConfig {
        val ks = keyStore().also { ensureKey(it) }
        // A missing or wrong-typed entry ends in an IllegalStateException from error.
        val key = ks.getKey(ALIAS, null) as? PrivateKey ?: error("Kunci pengembang tidak bisa dibuka.")
        val cert = ks.getCertificate(ALIAS) as? X509Certificate
            ?: error("Sertifikat pengembang tidak ditemukan.")
        return ApkSigner.SignerConfig.Builder("porstore", key, listOf(cert)).build()
    }

    /** SHA-256 sertifikat pengembang dalam format AA:BB:... */
    fun certSha256(): String {
        val ks = keyStore().also { ensureKey(it) }
        val cert = ks.getCertificate(ALIAS) as X509Certificate
        // Hashes the DER-encoded certificate; each byte becomes two uppercase hex digits, so the
        // bytes 0x0A, 0xFF give "0A:FF".
        return MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded)
            .joinToString(":") { "%02X".format(it) }
    }
}
