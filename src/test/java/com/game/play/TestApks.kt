/*
 * Test helper: builds a real, small APK with Debian's aapt (package, versionCode, versionName, a
 * string-resource label and a 48x48 PNG launcher icon), a variant signed with DevSigner's key
 * through the AndroidKeyStore stand-in, a small bundle (AAB) signed the JAR way, and plain PNG bytes.
 */
package com.game.play

import com.android.apksig.ApkSigner
import com.game.play.data.signing.DevSigner
import com.game.play.stubs.DeviceStandIns
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object TestApks {
    const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

    /** Unsigned APK `dir/<pkg>-<versionCode>.apk`; label dari @string/app_name, ikon @mipmap/ic_launcher. */
    fun build(dir: File, pkg: String, versionCode: Long = 1, versionName: String = "1.0", label: String = "Game"): File {
        val src = File(dir, "src-$pkg-$versionCode").apply { deleteRecursively(); mkdirs() }
        File(src, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
              android:versionCode="$versionCode" android:versionName="$versionName">
              <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35"/>
              <application android:label="@string/app_name" android:icon="@mipmap/ic_launcher"/>
            </manifest>""")
        File(src, "res/values").apply { mkdirs() }.resolve("strings.xml")
            .writeText("<resources><string name=\"app_name\">$label</string></resources>")
        File(src, "res/mipmap-mdpi").apply { mkdirs() }.resolve("ic_launcher.png").writeBytes(png(48))
        val out = File(dir, "$pkg-$versionCode.apk").apply { delete() }
        val p = ProcessBuilder("aapt", "package", "-f", "-M", "$src/AndroidManifest.xml", "-S", "$src/res",
            "-I", FRAMEWORK, "-F", out.path).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "aapt: $log" }
        return out
    }

    /** PNG persegi satu warna berukuran [size] piksel. */
    fun png(size: Int, argb: Int = 0xFF2266AA.toInt()): ByteArray {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until size) for (y in 0 until size) img.setRGB(x, y, argb)
        return java.io.ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Seperti [build], lalu ditandatangani (v1-v3) dengan kunci [DevSigner]. */
    fun signed(dir: File, pkg: String, versionCode: Long = 1, versionName: String = "1.0", label: String = "Game"): File {
        DeviceStandIns.install()
        val unsigned = build(dir, pkg, versionCode, versionName, label)
        val out = File(dir, "$pkg-$versionCode-signed.apk")
        ApkSigner.Builder(listOf(DevSigner.signerConfig())).setInputApk(unsigned).setOutputApk(out).build().sign()
        return out
    }

    /** Bundle kecil: manifest di base/manifest/, tanpa AndroidManifest.xml di akar; [signed] = v1 dengan kunci [DevSigner]. */
    fun bundle(dir: File, signed: Boolean = true): File {
        val aab = File(dir, "game.aab")
        ZipOutputStream(aab.outputStream()).use { it.putNextEntry(ZipEntry("base/manifest/AndroidManifest.xml")); it.write(ByteArray(64)) }
        if (!signed) return aab
        DeviceStandIns.install()
        val out = File(dir, "game-signed.aab")
        ApkSigner.Builder(listOf(DevSigner.signerConfig())).setV2SigningEnabled(false).setV3SigningEnabled(false)
            .setMinSdkVersion(24).setInputApk(aab).setOutputApk(out).build().sign()
        return out
    }
}
