/*
 * Starts the app against the store backend stand-in and browses it as a user does: the catalogue
 * from the server, the games tab, the search, the type chips and category sheet, pull to refresh,
 * the cached list with the offline banner when the server is down, and the profile's name and
 * photo.
 */
package com.game.play

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.game.play.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun shown(vararg names: String) = names.forEach { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() || error("$it tidak tampil") }
    private fun hidden(vararg names: String) = names.forEach { compose.onAllNodesWithText(it, substring = true).assertCountEquals(0) }

    /** Selama dialog terbuka jam Compose dimajukan manual: dengan jam yang maju sendiri, Robolectric tak pernah idle di jendela dialog. */
    private fun inDialog(block: () -> Unit) {
        compose.mainClock.autoAdvance = false
        try { block() } finally { settle(); compose.mainClock.autoAdvance = true }
    }
    private fun settle() = until {
        repeat(5) { idle(); compose.mainClock.advanceTimeByFrame() }
        Recomposer.runningRecomposers.value.none { it.hasPendingWork }
    }

    @Test fun startShowsCatalogue() {
        launch()
        shown("PILIHAN HARI INI", "Catatan Harian", "Balap Becak", "Teka-Teki Silang", "3.1 MB · 2.1.0", "45.8 MB · 3.0.2")
    }

    @Test fun gamesTabListsOnlyGames() {
        launch()
        compose.onNode(hasText("Games") and hasClickAction()).performClick()
        waitFor("Semua games")
        shown("Populer", "Balap Becak", "Teka-Teki Silang")
        hidden("Kalkulator Saku", "Catatan Harian")
    }

    @Test fun searchMatchesNameOrDeveloper() {
        launch()
        tap("Cari aplikasi dan game")
        waitFor("Pencarian")
        compose.onNode(hasSetTextAction()).performTextReplacement("warung game")
        compose.waitForIdle()
        shown("Balap Becak", "Teka-Teki Silang")
        hidden("Kalkulator Saku", "Catatan Harian")
        compose.onNode(hasSetTextAction()).performTextReplacement("catatan")
        waitFor("Catatan Harian")
        hidden("Balap Becak")
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        waitFor("Tidak ditemukan hasil untuk ‘zzz’.")
    }

    @Test fun typeChipsAndCategorySheetFilter() {
        launch()
        tap("Aplikasi")
        compose.waitForIdle()
        shown("Kalkulator Saku", "Catatan Harian")
        hidden("Balap Becak", "PILIHAN HARI INI")
        tap("Semua")
        tap("Kategori: Semua  ▾")
        waitFor("Pilih kategori")
        tap("Produktivitas")
        waitFor("Kategori: Produktivitas  ▾")
        shown("Catatan Harian")
        hidden("Kalkulator Saku", "Balap Becak", "Teka-Teki Silang")
    }

    @Test fun pullToRefreshShowsServerChanges() {
        launch()
        hidden("★ 5.0")
        // Pengguna lain memberi bintang lima di server.
        post("api/rating", JSONObject().put("app_id", "catatan-harian").put("rating", 5).put("device_id", "hp-lain"))
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("★ 5.0 · 5.8 MB · 1.4")
    }

    @Test fun offlineServesCachedListWithBanner() {
        serverDown()
        launch(wait = "Tidak ada koneksi internet.")   // belum ada daftar tersimpan: pesan, tanpa pita
        hidden("Sedang offline")
        scenario!!.close()
        System.setProperty("porstore.backend", backend.url)
        launch()
        scenario!!.close()
        serverDown()
        launch()
        waitFor("Sedang offline. Menampilkan daftar tersimpan.")
        shown("Teka-Teki Silang")
    }

    @Test fun profileNameAndPhoto() {
        launch()
        compose.onNode(hasText("Akun") and hasClickAction()).performClick()
        waitFor("Edit profil")
        val photo = tmp.newFile("foto.png").apply { writeBytes(TestApks.png(64)) }
        inDialog {
            tap("Edit profil"); settle()
            compose.onNode(hasSetTextAction()).performTextReplacement("Sari")
            // Pemilih foto dijawab dengan sebuah gambar.
            tap("Ganti foto")
            val pick = started()
            scenario!!.onActivity { shadowOf(it).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
            until { photoPath().isNotBlank() }
            settle()
            tap("Simpan")
        }
        waitFor("Sari")
        compose.onNode(hasContentDescription("Foto profil")).assertExists()
        assertArrayEquals(photo.readBytes(), File(photoPath()).readBytes())
    }

    private fun photoPath() = runBlocking { SettingsStore(app).flow.first().photoPath }
}
