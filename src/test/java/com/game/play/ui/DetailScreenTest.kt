/*
 * The app detail screen through MainActivity against the store backend stand-in: opening a detail
 * from the list, posting and deleting one's own rating, review votes (shown at once, rolled back
 * when the server refuses), the owner's reply, and sharing the app's link.
 */
package com.game.play.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.MainActivity
import com.game.play.data.BackendTest
import com.game.play.stubs.DeviceStandIns
import com.game.play.stubs.StoreBackend
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class DetailScreenTest {
    companion object {
        private val backend = StoreBackend.start().also { System.setProperty("porstore.backend", it.url) }

        @JvmStatic @AfterClass fun stop() = backend.stop()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun seen(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // The main looper is paused: each check first lets it run what the view model posted.
    private fun settled(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }
    private fun waitFor(text: String) = settled { seen(text) }

    /** A rating call as another device would send it. */
    private fun rate(body: JSONObject) = (URL("${backend.url}/api/rating").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        responseCode
    }

    private fun review(app: String, text: String, device: String = "perangkat-lain") = rate(JSONObject().put("app_id", app)
        .put("rating", 4).put("review", text).put("author", "Budi").put("device_id", device))

    private fun open(name: String) {
        waitFor(name)
        compose.onAllNodesWithText(name).onLast().performClick()
    }

    private fun SemanticsNodeInteractionCollection.onLast() =
        get(fetchSemanticsNodes().size - 1)

    @Test fun detailFromListShowsDescriptionAndReviews() {
        review("catatan-harian", "Catatannya rapi")
        open("Catatan Harian")
        waitFor("Tulis catatan, daftar belanja")
        waitFor("Catatannya rapi")
        compose.onNodeWithText("Tema gelap dan pencarian catatan.").assertExists()
    }

    @Test fun postChangeAndDeleteOwnRating() {
        open("Kalkulator Saku")
        waitFor("Beri rating")
        compose.onAllNodesWithText("☆")[3].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Hitungannya pas")
        compose.onNodeWithText("Kirim").performClick()
        waitFor("user1 (Anda)")
        compose.onNodeWithText("★★★★ ·", substring = true).assertExists()
        compose.onNodeWithText("Hapus ulasan").performClick()
        settled { !seen("(Anda)") && seen("Beri rating") }
        compose.onNodeWithText("Belum ada rating.").assertExists()
    }

    @Test fun voteShownAtOnceAndRolledBackWhenRefused() {
        review("balap-becak", "Seru sekali")
        review("balap-becak", "Terlalu sulit", "perangkat-ketiga")
        open("Balap Becak")
        waitFor("Terlalu sulit")
        // Ulasan kedua dihapus penulisnya: server menolak suara untuknya.
        rate(JSONObject().put("action", "delete").put("app_id", "balap-becak").put("device_id", "perangkat-ketiga"))
        compose.onAllNodesWithText("👍 Membantu (0)")[1].performClick()
        compose.onNodeWithText("👍 Membantu (1)").assertExists()
        compose.onNodeWithText("👍 Membantu (0)").performClick()
        settled { ShadowToast.getTextOfLatestToast() == "Ulasan tidak ditemukan." }
        compose.onNodeWithText("👍 Membantu (0)").assertExists()
        compose.onNodeWithText("👍 Membantu (1)").assertExists()
    }

    @Test fun ownerRepliesToReview() {
        // Aplikasi yang diajukan dan tayang dari perangkat ini: perangkat ini pemiliknya.
        DeviceStandIns.install()
        val dev = object : BackendTest() {}.apply { tmp.create() }
        val id = try { dev.publish("com.ex.milik") } finally { dev.tmp.delete() }
        review(id, "Kurang level")
        compose.runOnUiThread { ViewModelProvider(compose.activity)[StoreViewModel::class.java].refresh() }
        open("Game com.ex.milik")
        waitFor("Kurang level")
        compose.onNodeWithText("Balas").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Level baru segera")
        compose.onNodeWithText("Kirim balasan").performClick()
        waitFor("Balasan pengembang")
        compose.onNodeWithText("Level baru segera").assertExists()
    }

    @Test fun shareSendsLinkThroughChooser() {
        open("Catatan Harian")
        waitFor("Bagikan")
        compose.onNodeWithText("Bagikan").performClick()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://apps.example/apps/detail/id=id.kopipagi.catatan", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
