/*
 * Installing from a list row through MainActivity, the package installer stand-in and the store
 * backend stand-in: install with the system's confirm step, open, update (the row in its compact
 * layout), uninstall from the detail; the confirm step waiting in a notification while the app is in the
 * background and opened once the app is back in front; a download cancelled while a slow server
 * holds it, which leaves the new download alone; and the row's messages when a download is
 * refused or the user declines, after which the verified file is installed again; and a bundle's
 * row, whose note leaves the name beside it its room.
 */
package com.game.play.ui

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import com.game.play.AppTest
import com.game.play.TestApks
import com.game.play.data.SettingsStore
import com.game.play.stubs.DeviceStandIns
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class InstallFlowTest : AppTest() {
    private fun version(pkg: String) = runCatching { app.packageManager.getPackageInfo(pkg, 0).longVersionCode }.getOrNull()
    private fun rowHas(label: String, name: String) =
        compose.onAllNodes(hasText(label) and hasAnyAncestor(hasText(name, substring = true))).fetchSemanticsNodes().isNotEmpty()

    @Test fun installOpenUpdateAndUninstallFromTheRow() {
        val name = "Game com.ex.ular"
        publish("com.ex.ular")
        launch(wait = name)
        tap("Install", name)
        // Sistem meminta persetujuan; aplikasi membuka layar konfirmasinya.
        assertTrue(DeviceStandIns.confirm(started()))
        until { rowHas("Buka", name) }
        assertEquals(1L, version("com.ex.ular"))

        // Perangkat punya activity peluncur untuk aplikasi yang terpasang.
        val main = ComponentName("com.ex.ular", "com.ex.ular.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tap("Buka", name)
        assertEquals(main, started().component)

        // Versi 2 tayang; daftar dimuat ulang dan baris menawarkan Update.
        submit(TestApks.signed(tmp.root, "com.ex.ular", 2, "2.0"), "com.ex.ular", 2)
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        until { rowHas("Update", name) }
        // Di samping nama, baris memakai tata letak kompak: Update dan Buka, tanpa Hapus.
        assertTrue(rowHas("Buka", name) && !rowHas("Hapus", name))
        tap("Update", name)
        assertTrue(DeviceStandIns.confirm(started()))
        until { version("com.ex.ular") == 2L && !rowHas("Update", name) }

        // Hapus ada di halaman detail.
        compose.onAllNodesWithText(name).onLast().performClick()
        tap("Hapus")
        assertTrue(DeviceStandIns.confirm(started()))
        waitFor("Install")
        assertEquals("$name dihapus", ShadowToast.getTextOfLatestToast())
        assertNull(version("com.ex.ular"))
    }

    @Test fun confirmStepWaitsInANotificationWhileInBackground() {
        val name = "Game com.ex.latar"
        publish("com.ex.latar")
        launch(wait = name)
        tap("Install", name)
        scenario!!.moveToState(Lifecycle.State.CREATED)   // pengguna pindah ke aplikasi lain
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals(listOf(name, "Ketuk untuk menyelesaikan pemasangan."),
            listOf(n.extras.getString("android.title"), n.extras.getString("android.text")))
        assertNull(shadowOf(app).nextStartedActivity)
        // Pengguna kembali tanpa mengetuk notifikasi: layar konfirmasinya dibuka sekali.
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        val confirm = started()
        assertTrue(confirm.filterEquals(shadowOf(n.contentIntent).savedIntent))
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(DeviceStandIns.confirm(confirm))
        until { rowHas("Buka", name) }
        assertEquals(1L, version("com.ex.latar"))
    }

    @Test fun cancelledDownloadLeavesANewOneOfTheSameAppAlone() {
        val name = "Game com.ex.batal"
        val apk = TestApks.signed(tmp.root, "com.ex.batal")
        publish("com.ex.batal", apk)
        launch(wait = name)
        // Server unduhan lambat: separuh berkas, lalu menunggu sampai uji melepasnya.
        val bytes = apk.readBytes()
        val held = LinkedBlockingQueue<HttpExchange>()
        fun finish(ex: HttpExchange) = ex.run { responseBody.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2); close() }
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        slow.createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/api/download" -> { ex.responseHeaders.add("Location", "http://127.0.0.1:${slow.address.port}/apk"); ex.sendResponseHeaders(302, -1); ex.close() }
                "/apk" -> { ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes, 0, bytes.size / 2); ex.responseBody.flush(); held += ex }
                else -> { ex.sendResponseHeaders(404, -1); ex.close() }
            }
        }
        slow.start()
        System.setProperty("porstore.backend", "http://127.0.0.1:${slow.address.port}")
        tap("Install", name)
        until { held.size == 1 && seen("%") }
        // Dibatalkan dua kali; unduhan ketiga berjalan.
        for (n in 2..3) {
            tap("✕")
            tap("Install", name)
            until { held.size == n && seen("%") }
        }
        // Unduhan yang dibatalkan baru sekarang keluar dari panggilan jaringannya: utuh, lalu terputus.
        finish(held.take())
        held.take().close()
        Thread.sleep(300)
        idle()
        assertTrue(seen("%") && !seen("100%"))   // baris tetap menampilkan progres unduhan ketiga
        finish(held.take())
        assertTrue(DeviceStandIns.confirm(started()))
        until { rowHas("Buka", name) }
        slow.stop(0)
    }

    @Test fun refusedDownloadAndDeclinedInstallLeaveTheRowReadyToRetry() {
        val name = "Game com.ex.ragu"
        publish("com.ex.ragu")
        runBlocking { SettingsStore(app).setWifiOnly(true) }
        network(wifi = false)
        launch(wait = name)
        tap("Install", name)
        waitFor("Unduhan hanya lewat Wi-Fi. Sambungkan ke Wi-Fi atau ubah pengaturan.")
        network(wifi = true)
        tap("Install sekarang", name)
        assertTrue(DeviceStandIns.confirm(started(), accept = false))
        waitFor("Pemasangan dibatalkan. Ketuk Install sekarang untuk melanjutkan.")
        // Berkas yang sudah terverifikasi dipasang lagi tanpa server.
        serverDown()
        tap("Install sekarang", name)
        assertTrue(DeviceStandIns.confirm(started()))
        until { rowHas("Buka", name) }
        assertEquals(1L, version("com.ex.ragu"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // lebar teks diukur dengan huruf sungguhan
    @Test fun bundleRowKeepsRoomForTheNameBesideItsNote() {
        publish("com.ex.bundel", TestApks.bundle(tmp.root), fileType = "aab")
        launch(wait = "File AAB tidak bisa dipasang langsung. Pengembang perlu menyediakan APK.")
        // Catatan AAB di samping nama tidak mengambil seluruh lebar baris.
        assertTrue(compose.onNodeWithText("Game com.ex.bundel", useUnmergedTree = true).fetchSemanticsNode().size.width > 0)
    }
}
