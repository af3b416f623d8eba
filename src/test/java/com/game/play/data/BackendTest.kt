/*
 * Test base for the data-layer tests that talk to the store: each test gets its own StoreBackend
 * (stubs/) with the app pointed at it through `porstore.backend`, plus helpers that upload and
 * submit test APKs through SubmitRepository and publish them the way the store does.
 */
package com.game.play.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.android.apksig.ApkSigner
import com.game.play.TestApks
import com.game.play.data.api.UploadSource
import com.game.play.stubs.DeviceStandIns
import com.game.play.stubs.ShadowDeviceInstaller
import com.game.play.stubs.StoreBackend
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

abstract class BackendTest {
    @get:Rule val tmp = TemporaryFolder()
    val ctx: Context = ApplicationProvider.getApplicationContext()
    lateinit var backend: StoreBackend
    val submitRepo = SubmitRepository()

    @Before fun startBackend() {
        DeviceStandIns.install()
        ShadowDeviceInstaller.reset()   // askUser dan langkah tertunda dari uji sebelumnya
        backend = StoreBackend.start()
        System.setProperty("porstore.backend", backend.url)
    }

    @After fun stopBackend() {
        backend.stop()
        System.clearProperty("porstore.backend")
    }

    /** Nothing listens on port 1: every call fails to connect. */
    fun serverDown() = System.setProperty("porstore.backend", "http://127.0.0.1:1")

    fun installId() = runBlocking { SettingsStore(ctx).installId() }

    fun source(f: File) = UploadSource.from(ctx.contentResolver, Uri.fromFile(f), fallbackMime = "application/vnd.android.package-archive")

    fun payload(pkg: String, apkUrl: String, versionCode: Long = 1, name: String = "Game $pkg", fileType: String = "apk") = SubmitRepository.Payload(
        name = name, packageName = pkg, developer = "Dev", category = "Game", description = "Permainan uji.",
        versionName = "$versionCode.0", versionCode = versionCode, apkUrl = apkUrl, iconUrl = apkUrl,
        screenshotUrls = emptyList(), sizeBytes = 1, fileType = fileType,
    )

    /** Uploads [apk] and submits it as this install. */
    fun submit(apk: File, pkg: String, versionCode: Long = 1, key: String = installId(), fileType: String = "apk") =
        submitRepo.submit(payload(pkg, submitRepo.upload(source(apk)), versionCode, fileType = fileType), key, key)

    /** A DevSigner-signed app submitted by this install and live after the next catalogue read. */
    fun publish(pkg: String, apk: File = TestApks.signed(tmp.root, pkg), fileType: String = "apk"): String {
        val out = submit(apk, pkg, fileType = fileType)
        check(out.accepted) { out.message }
        runBlocking { StoreRepository(ctx).loadApps() }
        return out.id
    }

    /** [apk] signed with a fresh key other than DevSigner's. */
    fun signedWithOtherKey(apk: File): File {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=Orang Lain")
        val cert = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.TEN,
            Date(), Date(System.currentTimeMillis() + 86_400_000L), name, kp.public).build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private)))
        val out = File(apk.parentFile, "other-" + apk.name)
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("other", kp.private, listOf(cert)).build()))
            .setInputApk(apk).setOutputApk(out).build().sign()
        return out
    }
}
