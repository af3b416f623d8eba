/*
 * Tests ApkVerifier.inspect on both built and hand-assembled packages. The cases are an APK whose
 * binary manifest, label and icon are read, and an AAB whose protobuf manifest and resource table
 * are written byte by byte with pb(). Files rejected by name, size or format are also covered, as
 * are zips without a manifest that end in a warning. ApkZip and ManifestParser are also called
 * directly on an APK.
 */
package com.game.play.data.verifier

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.game.play.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InspectionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Name and size default to the real file's, and tests override them to trigger the name or
     * size check without changing the file.
     */
    private fun inspect(f: File, name: String = f.name, size: Long = f.length()) =
        ApkVerifier(ctx).inspect(ctx.contentResolver, Uri.fromFile(f), name, size)

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>) = tmp.newFile(name).apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }

    /** Pesan protobuf: angka → varint, String/ByteArray → length-delimited. */
    private fun pb(vararg fields: Pair<Int, Any>): ByteArray {
        val o = ByteArrayOutputStream()
        // Writes a base-128 varint, low 7 bits first, with the high bit set on every byte except
        // the last. For example, 300 becomes 0xAC 0x02.
        fun v(x: Long) { var n = x; while (n >= 0x80) { o.write(((n and 0x7F) or 0x80).toInt()); n = n ushr 7 }; o.write(n.toInt()) }
        for ((num, x) in fields) {
            // A number is written as wire type 0: the tag is the field number shifted left by 3,
            // so field 1 gives 0x08, followed by the value as a varint.
            if (x is Number) { v(num.toLong() shl 3); v(x.toLong()); continue }
            val b = if (x is String) x.toByteArray() else x as ByteArray
            // Strings and byte arrays use wire type 2: tag (field 2 gives 0x12), length varint,
            // then the raw bytes. Any other value type fails the cast.
            v((num.toLong() shl 3) or 2); v(b.size.toLong()); o.write(b)
        }
        return o.toByteArray()
    }

    @Test fun apkManifestLabelAndIconAreRead() {
        val apk = TestApks.build(tmp.root, "com.ex.petualangan", 42, "4.2", "Petualangan")
        val r = inspect(apk, "Petualangan.APK")
        assertEquals(CheckState.PASS, r.state)
        assertEquals(listOf("com.ex.petualangan", "4.2", 42L, "Petualangan"), listOf(r.packageName, r.versionName, r.versionCode, r.appName))
        assertTrue(r.iconFile!!.length() > 0)
        // Manifest biner dibaca langsung dari ZIP, tanpa PackageManager.
        val manifest = FileInputStream(apk).use { s -> ApkZip(s.channel, apk.length()).let { it.read(it.find("AndroidManifest.xml")!!) } }
        assertEquals(ManifestInfo("com.ex.petualangan", 42, "4.2", null), ManifestParser.parse(manifest))
    }

    @Test fun aabManifestTableAndIconAreRead() {
        fun attr(name: String, text: String) = pb(2 to name, 3 to text)
        fun ref(name: String, id: Long) = pb(2 to name, 6 to pb(1 to pb(2 to id)))
        fun entry(name: String, item: ByteArray) = pb(1 to pb(1 to 0), 2 to name, 6 to pb(2 to pb(4 to item)))
        fun type(id: Int, e: ByteArray) = pb(1 to pb(1 to id), 3 to e)
        // versionCode is given as the hex text "0x1A" and must read back as 26. Label and icon
        // point at resource ids 0x7f010000 and 0x7f020000, which the table below resolves through
        // package id 0x7f, type ids 1 and 2, entry 0.
        val manifest = pb(1 to pb(3 to "manifest", 4 to attr("package", "com.ex.bundle"), 4 to attr("versionCode", "0x1A"),
            4 to attr("versionName", "2.6"),
            5 to pb(1 to pb(3 to "application", 4 to ref("label", 0x7f010000), 4 to ref("icon", 0x7f020000)))))
        val table = pb(2 to pb(1 to pb(1 to 0x7f),
            3 to type(1, entry("app_name", pb(2 to pb(1 to "Bundel Seru")))),
            3 to type(2, entry("ic_launcher", pb(5 to pb(1 to "res/mipmap-mdpi/ic_launcher.png"))))))
        // The table gives the icon path without "base/", yet the entry sits under base/. A
        // non-null iconFile shows that inspect resolves it inside the base module.
        val aab = zip("game.aab", "base/manifest/AndroidManifest.xml" to manifest, "base/resources.pb" to table,
            "base/res/mipmap-mdpi/ic_launcher.png" to TestApks.png(48))
        val r = inspect(aab)
        assertEquals(CheckState.PASS, r.state)
        assertEquals(listOf("com.ex.bundle", "2.6", 26L, "Bundel Seru"), listOf(r.packageName, r.versionName, r.versionCode, r.appName))
        assertTrue(r.iconFile!!.length() > 0)
    }

    @Test fun filesThatAreNoPackageAreRejected() {
        val text = tmp.newFile("notes.apk").apply { writeText("bukan zip sama sekali") }
        // Each case fails at exactly one check and stops there: wrong extension, size 0, or a real
        // name and size on content that is not a zip.
        for ((r, title) in listOf(inspect(text, "notes.txt") to "Nama file", inspect(text, size = 0) to "Ukuran file",
            inspect(text) to "Format file")) {
            assertEquals(CheckState.FAIL, r.state)
            assertEquals(listOf(title), r.checks.map { it.title })
        }
    }

    @Test fun zipWithoutManifestAsksForThePackageByHand() {
        // Both an APK layout and an AAB layout without a manifest give a null packageName and end
        // in a WARNING check rather than FAIL.
        for (f in listOf(zip("a.apk", "classes.dex" to ByteArray(8)), zip("b.aab", "base/dex/classes.dex" to ByteArray(8)))) {
            val r = inspect(f)
            assertEquals(CheckState.WARNING, r.state)
            assertNull(r.packageName)
            assertEquals(CheckState.WARNING, r.checks.last().state)
        }
    }
}
