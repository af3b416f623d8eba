package com.game.play.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.game.play.TestApks
import com.game.play.TestStore
import com.game.play.stubs.DeviceStandIns
import com.game.play.stubs.StoreBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)!!
    private lateinit var backend: StoreBackend

    @Before fun up() {
        DeviceStandIns.install()
        backend = StoreBackend.start()
        System.setProperty("porstore.backend", backend.url)
    }

    @After fun down() {
        System.clearProperty("porstore.backend")
        backend.stop()
    }

    /** Alarm dijalankan lewat jalur broadcast sungguhan; tunggu pemeriksaan (IO) selesai. */
    private fun fire(): List<String> {
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        repeat(60) { if (shadowOf(nm).allNotifications.isEmpty()) Thread.sleep(50) }
        Thread.sleep(300)
        return shadowOf(nm).allNotifications.map { "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}" }
    }

    private fun publish(pkg: String, versionCode: Long, name: String) =
        TestStore.submit(TestApks.signed(tmp.root, pkg, versionCode, "$versionCode.0"), name, pkg, versionCode, "$versionCode.0")

    @Test fun scheduleFollowsTheSetting() {
        UpdateScheduler.apply(ctx, true)
        UpdateScheduler.apply(ctx, true)
        assertEquals(1, alarms.scheduledAlarms.size)
        UpdateScheduler.apply(ctx, false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun firedCheckNotifiesOnlyAboutInstalledAppsWithAnUpdate() {
        publish("com.ex.old", 2, "Lama")
        publish("com.ex.other", 1, "Lain")
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ex.old"; versionName = "1.0"; longVersionCode = 1
            applicationInfo = ApplicationInfo().also { it.packageName = "com.ex.old" }
        })
        UpdateScheduler.apply(ctx, true)
        assertEquals(listOf("Pembaruan tersedia: Lama: versi 2.0 siap dipasang."), fire())
        // Versi yang sama tidak diberitahukan lagi.
        nm.cancelAll()
        assertEquals(emptyList<String>(), fire())
    }

    @Test fun publishWatchNotifiesOnceWhenTheSubmissionIsLive() {
        val id = publish("com.ex.baru", 1, "Game Baru")
        PublishWatch.add(ctx, id, "Game Baru")
        UpdateScheduler.apply(ctx, true)
        assertEquals(listOf("Aplikasi sudah tayang: Game Baru sekarang tersedia di PorStore."), fire())
        nm.cancelAll()
        assertEquals(emptyList<String>(), fire())
    }
}
