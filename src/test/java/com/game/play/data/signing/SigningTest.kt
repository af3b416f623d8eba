/*
 * Tests DevSigner, CertVerifier and ApkIconPatcher. APKs signed with the dev key report exactly
 * that signer and unsigned ones report none, and fingerprints compare by content. Icon patching
 * changes only the icon and re-signs the result. Bad input raises PatchException and leaves no
 * working copies in cacheDir/patch. DeviceStandIns.install() runs before every test.
 */
package com.game.play.data.signing

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.game.play.TestApks
import com.game.play.data.verifier.CertVerifier
import com.game.play.stubs.DeviceStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class SigningTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun device() = DeviceStandIns.install()

    /**
     * Reads each zip entry into a name-to-bytes map so the archives before and after patching can
     * be compared entry by entry.
     */
    private fun entries(f: File) = ZipFile(f).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes() } }

    @Test fun apkSignedWithDevKeyReportsThatSigner() {
        val apk = TestApks.signed(tmp.root, "com.ex.signed")
        val signers = CertVerifier.signerSha256(ctx, apk)
        assertEquals(1, signers.size)
        assertTrue(CertVerifier.matches(DevSigner.certSha256(), signers))
        // Kunci dibuat sekali lalu dipakai ulang.
        assertEquals(DevSigner.certSha256(), DevSigner.certSha256())
        assertTrue(CertVerifier.signerSha256(ctx, TestApks.build(tmp.root, "com.ex.unsigned")).isEmpty())
    }

    @Test fun fingerprintMatchingIgnoresFormatButNotContent() {
        // 32 bytes: "0a" followed by 31 "ff". Uppercase with colons and spaces still matches;
        // changing the first byte to 0B does not. An input of only separators never matches, even
        // against an empty fingerprint.
        val hex = "0a" + "ff".repeat(31)
        assertTrue(CertVerifier.matches(" 0A:" + "FF:".repeat(30) + "FF ", setOf(hex)))
        assertFalse(CertVerifier.matches("0B" + "FF".repeat(31), setOf(hex)))
        assertFalse(CertVerifier.matches(" : ", setOf("")))
    }

    @Test fun iconIsReplacedAndApkResigned() {
        val apk = TestApks.build(tmp.root, "com.ex.icon")
        val photo = tmp.newFile("photo.png").apply { writeBytes(TestApks.png(300, 0xFFCC3300.toInt())) }
        val steps = mutableListOf<String>()
        val out = ApkIconPatcher(ctx).patch(Uri.fromFile(apk), Uri.fromFile(photo)) { steps += it }
        assertTrue(CertVerifier.matches(DevSigner.certSha256(), CertVerifier.signerSha256(ctx, out)))
        val before = entries(apk); val after = entries(out)
        // Exactly one entry ends in /ic_launcher.png; its bytes must change while the manifest
        // bytes stay identical.
        val icon = before.keys.single { it.endsWith("/ic_launcher.png") }
        assertFalse(before[icon]!!.contentEquals(after[icon]))
        assertTrue(before["AndroidManifest.xml"]!!.contentEquals(after["AndroidManifest.xml"]))
        // The final progress step reported is the post-patch check.
        assertEquals("Memeriksa hasil ubahan…", steps.last())
    }

    @Test fun apkWithoutManifestOrPhotoIsRefused() {
        // A zip holding only a PNG entry, so the manifest lookup fails first.
        val noManifest = tmp.newFile("x.apk").apply {
            java.util.zip.ZipOutputStream(outputStream()).use { it.putNextEntry(java.util.zip.ZipEntry("res/a.png")); it.write(TestApks.png(8)) }
        }
        val photo = tmp.newFile("p.png").apply { writeBytes(TestApks.png(64)) }
        val patcher = ApkIconPatcher(ctx)
        val e1 = assertThrows(ApkIconPatcher.PatchException::class.java) { patcher.patch(Uri.fromFile(noManifest), Uri.fromFile(photo)) }
        assertEquals("AndroidManifest.xml tidak ditemukan di APK ini.", e1.message)
        val apk = TestApks.build(tmp.root, "com.ex.nophoto")
        // A photo file that does not exist fails during preparation, with a message starting "APK
        // gagal disiapkan".
        val e2 = assertThrows(ApkIconPatcher.PatchException::class.java) { patcher.patch(Uri.fromFile(apk), Uri.fromFile(File(tmp.root, "gone.png"))) }
        assertTrue(e2.message!!.startsWith("APK gagal disiapkan"))
        // Hanya keluaran bertanda tangan yang boleh tersisa; salinan kerja dihapus.
        assertTrue(File(ctx.cacheDir, "patch").list()!!.isEmpty())
    }
}
