/*
 * Tests UpdateScheduler and PublishWatch through the real alarm broadcast path. apply keeps a
 * single alarm when enabled and clears it when disabled. A fired check notifies only about
 * installed apps with a newer catalogue version, and a watched submission is announced once after
 * it goes live. fire() triggers the one scheduled alarm, idles the main looper, then polls for
 * notifications, because the check runs off the main thread.
 */
package com.game.play.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.game.play.MainActivity
import com.game.play.TestApks
import com.game.play.data.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest : BackendTest() {
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)!!
    /** Alarm dijalankan lewat jalur broadcast sungguhan; tunggu pemeriksaan (IO) selesai. */
    private fun fire(): List<String> {
        // single() makes the helper fail unless exactly one alarm is scheduled.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        // Waits up to 60 × 50 ms = 3 s for a first notification, then another 300 ms. When nothing
        // is expected, the full wait always passes.
        repeat(60) { if (shadowOf(nm).allNotifications.isEmpty()) Thread.sleep(50) }
        Thread.sleep(300)
        // Each notification becomes "title: text", read from the android.title and android.text
        // extras.
        return shadowOf(nm).allNotifications.map { "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}" }
    }

    @Test fun scheduleFollowsTheSetting() {
        UpdateScheduler.apply(ctx, true)
        UpdateScheduler.apply(ctx, true)
        // Applying twice replaces the alarm instead of adding a second one.
        assertEquals(1, alarms.scheduledAlarms.size)
        UpdateScheduler.apply(ctx, false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun firedCheckNotifiesOnlyAboutInstalledAppsWithAnUpdate() {
        // com.ex.old is published at version 2 while the shadow package manager reports version 1
        // installed; com.ex.other is published but not installed, so it gets no notice.
        submit(TestApks.signed(tmp.root, "com.ex.old", 2, "2.0"), "com.ex.old", 2)
        publish("com.ex.other")
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ex.old"; versionName = "1.0"; longVersionCode = 1
            applicationInfo = ApplicationInfo().also { it.packageName = "com.ex.old" }
        })
        UpdateScheduler.apply(ctx, true)
        assertEquals(listOf("Pembaruan tersedia: Game com.ex.old: versi 2.0 siap dipasang."), fire())
        // Diketuk → aplikasi terbuka.
        assertEquals(MainActivity::class.java.name, shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent.component!!.className)
        // Versi yang sama tidak diberitahukan lagi.
        nm.cancelAll()
        // With notifications cleared, a second fire for the same version posts nothing.
        assertEquals(emptyList<String>(), fire())
    }

    @Test fun publishWatchNotifiesOnceWhenTheSubmissionIsLive() {
        // Diterima, lalu tayang pada pembacaan katalog berikutnya (pemeriksaan berkala).
        PublishWatch.add(ctx, submit(TestApks.signed(tmp.root, "com.ex.baru"), "com.ex.baru").id, "Game Baru")
        UpdateScheduler.apply(ctx, true)
        // The watched id is announced once under the given name; after cancelAll, a second fire
        // posts nothing.
        assertEquals(listOf("Aplikasi sudah tayang: Game Baru sekarang tersedia di PorStore."), fire())
        nm.cancelAll()
        assertEquals(emptyList<String>(), fire())
    }
}
