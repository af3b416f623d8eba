/*
 * Drives PremiumRepository against the BackendTest backend. It checks the free limits on a fresh
 * install, an order that unlocks premium only after the backend's stored order is switched to
 * "paid", and claimDevice refusing to run without premium. The repository is created lazily, so it
 * is built on first use inside each test body.
 */
package com.game.play.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumRepositoryTest : BackendTest() {
    private val repo by lazy { PremiumRepository(SettingsStore(ctx)) }

    /**
     * Runs the block and returns the IOException message, or null if the block completes;
     * exceptions of any other type still propagate to the test.
     */
    private suspend fun failure(block: suspend () -> Any) = try { block(); null } catch (e: IOException) { e.message }

    @Test fun freshInstallHasTheFreeLimits() = runBlocking {
        val s = repo.status()
        assertFalse(s.premium || s.boundElsewhere)
        assertNull(s.premiumUntil)
        // The four values are compared as one list so a mismatch shows all of them together: price
        // 7000, 30 days, 500 × 1024 × 1024 = 524,288,000 bytes, and 4 screenshots.
        assertEquals(listOf(7000L, 30L, 500L * 1024 * 1024, 4L), listOf(s.price.toLong(), s.days.toLong(), s.maxBytes, s.maxScreenshots.toLong()))
    }

    @Test fun orderStaysUnpaidUntilTestCodeMarksItPaid() = runBlocking {
        val (order, autoVerify) = repo.createOrder()
        assertEquals(listOf("pending", 7000, false), listOf(order.status, order.payAmount, autoVerify))
        assertEquals("pending", repo.pollOrder(order.id).status)
        assertFalse(repo.status().premium)
        // Writes directly into the backend's order map; the repository only sees this through the
        // next pollOrder call.
        backend.orders.getValue(order.id).status = "paid"
        val poll = repo.pollOrder(order.id)
        assertTrue(poll.status == "paid" && poll.premium)
        val s = repo.status()
        assertTrue(s.premium && s.premiumUntil != null)
        // After payment the screenshot limit reads 8 instead of the free 4.
        assertEquals(8, s.maxScreenshots)
        // Polling an id the backend never issued throws with the server's not-found message
        // instead of returning a status.
        assertEquals("Pesanan tidak ditemukan.", failure { repo.pollOrder("ord-lain") })
    }

    @Test fun claimNeedsActivePremium() = runBlocking {
        assertEquals("Belum ada Premium aktif untuk dipindahkan.", failure { repo.claimDevice() })
        val (order, _) = repo.createOrder()
        backend.orders.getValue(order.id).status = "paid"
        // Premium is already on this install.
        assertFalse(repo.claimDevice())
        assertTrue(repo.status().premium)
    }
}
