/*
 * The premium screen through MainActivity against the store backend stand-in, whose billing
 * leaves orders unpaid: the status card, an order with its QR code that stays unpaid while polled
 * until test code marks it paid, cancelling an order, and a claim the server refuses after one it
 * accepts.
 */
package com.game.play.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.game.play.AppTest
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PremiumScreenTest : AppTest() {
    private fun openPremium() {
        launch()
        compose.onNode(hasText("Akun") and hasClickAction()).performClick()
        tap("PorStore Premium")
        waitFor("Premium Developer")
    }

    /** Jam dimajukan per detik (pesanan diperiksa tiap 10 detik) sampai [done]. */
    private fun advance(done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        error("waktu habis")
    }

    @Test fun orderStaysUnpaidUntilPaidAndCanBeCancelled() {
        openPremium()
        waitFor("Akun gratis")
        waitFor("Rp7.000 / 30 hari")
        tap("Beli Role Premium Rp7.000 / 30 hari")
        waitFor("Bayar Rp7.000 dengan QRIS")
        waitFor(hasContentDescription("Kode QRIS"))
        val order = backend.orders.values.single()
        // Pemeriksaan kedua dikirim setelah balasan yang pertama diterapkan.
        advance { order.polls >= 2 }
        assertFalse(seen("Pembayaran diterima") || seen("★ Premium aktif"))
        assertEquals("pending", order.state())
        seen("Menunggu pembayaran…") || error("panel pembayaran hilang")

        order.status = "paid"   // hanya kode uji yang menandai lunas
        advance { seen("Pembayaran diterima. Premium aktif!") }
        waitFor("★ Premium aktif")

        tap("Perpanjang Rp7.000 / 30 hari")
        waitFor("Menunggu pembayaran…")
        tap("Batalkan")
        waitFor("Perpanjang Rp7.000 / 30 hari")
        assertEquals(listOf("paid", "pending"), backend.orders.values.sortedBy { it.created }.map { it.state() })
    }

    @Test fun claimFromAnotherPhoneAndARefusedClaim() {
        // Premium dibeli dengan kode perangkat ini dari HP lain.
        val id = installId()
        val order = post("api/premium", JSONObject(), "X-Dev-Key" to id, "X-Install-Id" to "hp-lama").getJSONObject("order").getString("id")
        backend.orders.getValue(order).status = "paid"
        openPremium()
        waitFor("Premium aktif di perangkat lain")
        // Masa aktifnya berakhir sebelum dipindahkan: server menolak.
        backend.orders.getValue(order).status = "expired"
        tap("Pakai di perangkat ini")
        waitFor("Belum ada Premium aktif untuk dipindahkan.")
        backend.orders.getValue(order).status = "paid"
        tap("OK")
        tap("Pakai di perangkat ini")
        waitFor("Premium dipindahkan ke perangkat ini.")
        waitFor("★ Premium aktif")
    }
}
