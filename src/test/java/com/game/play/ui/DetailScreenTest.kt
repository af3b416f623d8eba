/*
 * The app detail screen through MainActivity against the store backend stand-in: opening a detail
 * from the list, posting and deleting one's own rating, review votes (shown at once, rolled back
 * when the server refuses), the owner's reply, and sharing the app's link.
 */
package com.game.play.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.game.play.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * Each test launches MainActivity through the shared AppTest helpers and drives the Compose tree
 * by its visible texts.
 */
class DetailScreenTest : AppTest() {
    /**
     * Posts a four-star review for the catalogue id app. It comes from a device id other than this
     * one unless one is given, so the screen shows it as someone else's review; the later delete
     * request names both app and device.
     */
    private fun review(app: String, text: String, device: String = "perangkat-lain") = post("api/rating", JSONObject().put("app_id", app)
        .put("rating", 4).put("review", text).put("author", "Budi").put("device_id", device))

    /**
     * After launch, waits for the app's name and clicks the last node carrying it, so a name shown
     * more than once on the list opens the detail from its final match.
     */
    private fun open(name: String) {
        launch(wait = name)
        compose.onAllNodesWithText(name).onLast().performClick()
    }

    @Test fun detailFromListShowsDescriptionAndReviews() {
        // The review is posted before launch, so it is on the server when the detail loads its
        // reviews.
        review("catatan-harian", "Catatannya rapi")
        open("Catatan Harian")
        waitFor("Tulis catatan, daftar belanja")
        waitFor("Catatannya rapi")
        compose.onNodeWithText("Tema gelap dan pencarian catatan.").assertExists()
    }

    @Test fun postChangeAndDeleteOwnRating() {
        open("Kalkulator Saku")
        // Ulasan awal sudah dimuat; balasan muatan itu tidak lagi bisa menimpa yang sesudah Kirim.
        waitFor("Belum ada rating.")
        // Index 3 is the fourth empty star, which gives a four-star rating; the check after
        // sending looks for four filled stars.
        compose.onAllNodesWithText("☆")[3].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Hitungannya pas")
        compose.onNodeWithText("Kirim").performClick()
        waitFor("user1 (Anda)")
        compose.onNodeWithText("★★★★ ·", substring = true).assertExists()
        compose.onNodeWithText("Hapus ulasan").performClick()
        // Both conditions are needed: the own-review marker must be gone and the rating form back
        // before the empty-state text is checked.
        until { !seen("(Anda)") && seen("Beri rating") }
        compose.onNodeWithText("Belum ada rating.").assertExists()
    }

    @Test fun voteShownAtOnceAndRolledBackWhenRefused() {
        review("balap-becak", "Seru sekali")
        review("balap-becak", "Terlalu sulit", "perangkat-ketiga")
        open("Balap Becak")
        waitFor("Terlalu sulit")
        // Ulasan kedua dihapus penulisnya: server menolak suara untuknya.
        post("api/rating", JSONObject().put("action", "delete").put("app_id", "balap-becak").put("device_id", "perangkat-ketiga"))
        // The second button belongs to the review the server still has, so its vote is accepted
        // and the count stays at 1.
        compose.onAllNodesWithText("👍 Membantu (0)")[1].performClick()
        // Asserted straight after the click, with no wait, so the new count must be shown before
        // any server reply.
        compose.onNodeWithText("👍 Membantu (1)").assertExists()
        compose.onNodeWithText("👍 Membantu (0)").performClick()
        // The vote on the deleted review is refused, and the refusal shows this toast.
        until { ShadowToast.getTextOfLatestToast() == "Ulasan tidak ditemukan." }
        // After the refusal, the refused vote's count is back to 0 while the accepted one keeps 1.
        compose.onNodeWithText("👍 Membantu (0)").assertExists()
        compose.onNodeWithText("👍 Membantu (1)").assertExists()
    }

    @Test fun ownerRepliesToReview() {
        // Aplikasi yang diajukan dan tayang dari perangkat ini: perangkat ini pemiliknya.
        review(publish("com.ex.milik"), "Kurang level")
        open("Game com.ex.milik")
        waitFor("Kurang level")
        compose.onNodeWithText("Balas").performClick()
        // More than one text field can be on screen here; the reply box is taken as the last one.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Level baru segera")
        compose.onNodeWithText("Kirim balasan").performClick()
        waitFor("Balasan pengembang")
        compose.onNodeWithText("Level baru segera").assertExists()
    }

    @Test fun shareSendsLinkThroughChooser() {
        open("Catatan Harian")
        waitFor("Bagikan")
        compose.onNodeWithText("Bagikan").performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33; the suppression only silences
        // that warning.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared link is built from the app's package name, not from the catalogue id used by
        // the rating calls.
        assertEquals("https://apps.example/apps/detail/id=id.kopipagi.catatan", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
