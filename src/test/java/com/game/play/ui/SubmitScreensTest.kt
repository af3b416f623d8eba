/*
 * The submit and my-apps screens through MainActivity against the store backend stand-in. The test
 * plays the system's part: a documents provider serves its own aapt-built APKs and PNGs, and the
 * file and photo pickers are answered through the activity's started-for-result intents.
 */
package com.game.play.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.game.play.AppTest
import com.game.play.TestApks
import com.game.play.data.SettingsStore
import com.game.play.data.SubmitRepository
import com.game.play.data.api.UploadSource
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Penyedia dokumen milik tes: content://picked/<path absolut> membuka berkas itu. */
class PickedFiles : ContentProvider() {
    /**
     * The URI path is the absolute file path, so it maps straight back to the File; a URI with no
     * path throws.
     */
    private fun file(uri: Uri) = File(uri.path!!)
    override fun onCreate() = true
    /**
     * Ignores projection and selection and returns one row with the display name and byte size
     * from the OpenableColumns contract.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * The requested mode is ignored; files are only ever opened for reading.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Writing is not supported: insert gives no URI, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class SubmitScreensTest : AppTest() {
    @Before fun provider() { Robolectric.setupContentProvider(PickedFiles::class.java, "picked") }

    private fun picked(f: File) = Uri.parse("content://picked${f.path}")
    /**
     * The nanoTime suffix keeps names apart when a test makes several photos;
     * TemporaryFolder.newFile throws if the name already exists.
     */
    private fun png() = tmp.newFile("foto${System.nanoTime()}.png").apply { writeBytes(TestApks.png(96)) }

    /**
     * Matches a text field by its label or its current text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Menekan [button], lalu menjawab pemilih sistem yang dibukanya dengan [f]. */
    private fun pick(button: String, f: File) {
        tap(button)
        val pick = started()
        // Delivers the picked URI with RESULT_OK as the result for the picker intent the button
        // started.
        scenario!!.onActivity { shadowOf(it).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked(f))) }
    }

    private fun openSubmitWith(apk: File) {
        launch()
        // The submit form is reached from the account tab.
        tap("Akun"); tap("Kirim Aplikasi")
        pick("Pilih file APK/AAB", apk)
    }

    @Test fun pickedApkFillsFormChecklistGatesSendAndPhotoIconResignsForAcceptance() {
        // Notifications are switched on first; the end of the test expects the submission
        // notification.
        runBlocking { SettingsStore(ctx).setNotifications(true) }
        openSubmitWith(TestApks.build(tmp.root, "com.uji.terima", label = "Terima Uji"))
        // The name field is filled from the picked APK's label.
        waitFor(hasSetTextAction() and hasText("Terima Uji"))
        compose.onNode(hasSetTextAction() and hasText("Package") and hasText("com.uji.terima")).assertExists()
        // Checklist: deskripsi masih kosong, jadi tombol kirim mati.
        compose.onNodeWithText("Deskripsi minimal 10 karakter.").assertExists()
        // The send button stays disabled while any checklist item is unmet.
        compose.onNodeWithText("Kirim untuk ditinjau").assertIsNotEnabled()

        // APK tanpa tanda tangan: foto dipasang sebagai ikonnya lalu APK ditandatangani DevSigner.
        pick("Pilih foto aplikasi", png())
        // The only toggle on the form; switched on after the photo is picked, so the photo becomes
        // the APK's icon.
        compose.onNode(isToggleable()).performClick()
        waitFor(hasText("Ikon di dalam APK"))
        // The 29-character description meets the 10-character minimum, clearing the last checklist
        // item.
        field("Deskripsi").performTextInput("Aplikasi uji untuk pengajuan.")
        compose.onNodeWithText("Kirim untuk ditinjau").assertIsEnabled().performClick()

        waitFor(hasText("Pengajuan diterima. Aplikasi tampil setelah pemeriksaan otomatis selesai."))
        compose.onNodeWithText("Hasil pemeriksaan server").assertExists()
        compose.onNodeWithText("Sertifikat SHA-256", substring = true).assertExists()
        // Exactly one watched entry, the app's label, is stored after an accepted submission.
        assertEquals(listOf("Terima Uji"), ctx.getSharedPreferences("publish_watch", 0).all.values.toList())
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Pengajuan terkirim" })
    }

    @Test fun heldSubmissionShowsServerReason() {
        // The same kind of unsigned build as the accepted test, but without the photo toggle, so
        // it is sent unsigned.
        openSubmitWith(TestApks.build(tmp.root, "com.uji.tahan", label = "Tahan Uji"))
        waitFor(hasSetTextAction() and hasText("Tahan Uji"))
        field("Deskripsi").performTextInput("Aplikasi uji yang tertahan.")
        tap("Kirim untuk ditinjau")
        waitFor(hasText("Tanda tangan: Berkas tidak bertanda tangan sah."))
        compose.onNodeWithText("Hasil pemeriksaan server").assertExists()
        // A held submission stores nothing to watch.
        assertTrue(ctx.getSharedPreferences("publish_watch", 0).all.isEmpty())
    }

    @Test fun myAppsListsInstalledAndOwnUploadsAndOpensUpdate() {
        launch()
        // A fake installed copy at version 2.0.0 lets My Apps show both the installed and the
        // latest version.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "id.nusantara.kalkulator"; versionName = "2.0.0"; longVersionCode = 20
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        // Dua unggahan perangkat ini: satu tayang setelah satu pemindaian katalog, satu tertahan.
        val id = installId()
        // Uploads the APK and an icon through the repository, then submits a payload with those
        // URLs, passing this device's ID twice.
        fun send(apk: File, name: String) = submitRepo.submit(SubmitRepository.Payload(
            name, apk.name.substringBefore("-"), "uji", "Alat", "Deskripsi uji.", versionName = "1.0", versionCode = 1,
            apkUrl = submitRepo.upload(UploadSource.from(ctx.contentResolver, picked(apk))),
            iconUrl = submitRepo.upload(UploadSource.from(ctx.contentResolver, picked(png()))),
            screenshotUrls = emptyList(), sizeBytes = apk.length(), fileType = "apk"), id, id)
        assertTrue(send(TestApks.signed(tmp.root, "com.uji.live"), "Live Uji").accepted)
        // The response body is discarded; only the request to the app list matters.
        URL("${backend.url}/api/apps").readText()
        // An unsigned build is held, so this upload is not accepted.
        assertFalse(send(TestApks.build(tmp.root, "com.uji.tahan"), "Tahan Uji").accepted)

        tap("Akun"); tap("Aplikasi Saya")
        waitFor(hasText("Live Uji"))
        // Installed 2.0.0 against a newer catalogue version is what offers the Update button.
        compose.onNodeWithText("Terpasang 2.0.0 · terbaru 2.1.0").assertExists()
        compose.onNodeWithText("Update").assertExists()
        compose.onNodeWithText("Tayang · ketuk untuk kirim update").assertExists()
        compose.onNodeWithText("Sedang ditinjau lebih lanjut: Tanda tangan: Berkas tidak bertanda tangan sah.").assertExists()

        // Tapping the live upload opens its update form, with release notes and the owner check.
        tap("Live Uji")
        waitFor(hasText("Update Live Uji"))
        field("Catatan rilis").assertExists()
        waitFor(hasText("Akun Anda tercatat sebagai pemilik com.uji.live."))
    }
}
