/*
 * Installing from a list row through MainActivity, the package installer stand-in and the store
 * backend stand-in: install with the system's confirm step, open, update, uninstall; the confirm
 * step waiting in a notification while the app is in the background; and the row's messages when
 * a download is refused or the user declines, after which the verified file is installed again.
 */
package com.game.play.ui

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import com.game.play.AppTest
import com.game.play.TestApks
import com.game.play.data.SettingsStore
import com.game.play.stubs.DeviceStandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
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
        tap("Update", name)
        assertTrue(DeviceStandIns.confirm(started()))
        until { version("com.ex.ular") == 2L && !rowHas("Update", name) }

        tap("Hapus", name)
        assertTrue(DeviceStandIns.confirm(started()))
        until { rowHas("Install", name) }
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
        // Pengguna mengetuk notifikasi dan menyetujui.
        assertTrue(DeviceStandIns.confirm(shadowOf(n.contentIntent).savedIntent))
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        until { rowHas("Buka", name) }
        assertEquals(1L, version("com.ex.latar"))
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
}
