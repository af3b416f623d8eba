/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks ("AndroidKeyStore not
 * found"). A JCA provider named AndroidKeyStore with an in-memory key store and an RSA key pair
 * generator: initialized with a KeyGenParameterSpec, it makes an RSA key of the spec's size and
 * the self-signed certificate the spec describes (subject, serial, validity; SHA256withRSA, made
 * with BouncyCastle), and stores both under the spec's alias, as the device does. Only what
 * DevSigner uses; entries live as long as the JVM. Put in place by DeviceStandIns.install().
 */
package com.game.play.stubs

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "AndroidKeyStore stand-in for Robolectric") {

    /** Satu entri kunci: kunci privat + sertifikat self-signed-nya. */
    private class Entry(val key: PrivateKey, val cert: X509Certificate, val created: Date)

    // Disimpan di provider, jadi setiap KeyStore.getInstance melihat entri yang sama.
    private val held = Collections.synchronizedMap(LinkedHashMap<String, Entry>())

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.cert
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = held[alias]?.let { arrayOf(it.cert) }
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = held.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        // Di perangkat kunci hanya dibuat lewat KeyPairGenerator; impor/ekspor tidak dipakai DevSigner.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("AndroidKeyStore stand-in")
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("Not initialized")
            // Generator RSA bawaan JDK (bukan provider ini) membuat pasangan kuncinya.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
                .apply { initialize(if (s.keySize > 0) s.keySize else 2048) }.generateKeyPair()
            // Sertifikat self-signed sesuai spec (nilai bawaan spec dipakai bila tidak diisi).
            val holder = JcaX509v3CertificateBuilder(
                s.certificateSubject, s.certificateSerialNumber, s.certificateNotBefore, s.certificateNotAfter,
                s.certificateSubject, pair.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            val cert = JcaX509CertificateConverter().getCertificate(holder)
            held[s.keystoreAlias] = Entry(pair.private, cert, Date())
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}
