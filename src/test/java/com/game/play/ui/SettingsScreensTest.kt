/*
 * The settings, legal document and device ID screens through MainActivity (the catalogue comes
 * from the store backend stand-in): toggles saved, notifications cancelling and scheduling the
 * update check (and asking for the notifications permission), a legal document opened from
 * settings, and the device ID shown and replaced or refused.
 */
package com.game.play.ui

import android.Manifest
import android.app.AlarmManager
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.game.play.AppTest
import com.game.play.data.SettingsStore
import com.game.play.notify.UpdateCheckReceiver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsScreensTest : AppTest() {
    /**
     * The test reads saved values back through its own SettingsStore on the application context.
     */
    private val store = SettingsStore(app)

    // Stored before the activity starts: MainActivity then schedules the update check at launch.
    @Before fun stored() = runBlocking { store.setDark(false); store.setNotifications(true) }

    private fun openSettings() {
        // More than one node can carry this content description; the first is clicked.
        compose.onAllNodesWithContentDescription("Pengaturan")[0].performClick()
        waitFor("Mode gelap")
    }

    @Test fun togglesAreSavedAndNotificationsScheduleTheCheck() {
        launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm is set at launch because notifications were stored as on before the activity
        // started.
        until { alarms.peekNextScheduledAlarm() != null }
        openSettings()
        // From the stored state, dark mode goes false to true, notifications go true to false and
        // Wi-Fi-only is switched on.
        listOf("Mode gelap", "Notifikasi", "Unduh lewat Wi-Fi saja").forEach { compose.onNodeWithText(it).performClick() }
        // Polls the saved settings until all three toggles have been written, since saving is not
        // instant.
        until { runBlocking { store.flow.first() }.let { it.darkMode == true && !it.notifications && it.wifiOnly } }
        // Turning notifications off must also cancel the scheduled update check.
        until { alarms.peekNextScheduledAlarm() == null }
        compose.onNodeWithText("Notifikasi").performClick()
        // Turning them back on must both save the setting and schedule the check again.
        until { runBlocking { store.flow.first() }.notifications && alarms.peekNextScheduledAlarm() != null }
        // single() fails unless exactly one permission, POST_NOTIFICATIONS, was requested.
        scenario!!.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
        // The scheduled alarm's PendingIntent must target UpdateCheckReceiver.
        assertEquals(UpdateCheckReceiver::class.java.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
    }

    @Test fun legalDocumentOpensFromSettings() {
        launch()
        openSettings()
        compose.onNodeWithText("Kebijakan Privasi").performClick()
        waitFor("Halaman ini menjelaskan aturan dasar PorStore")
    }

    @Test fun deviceIdShownBadOneRefusedGoodOneSaved() {
        // Read before launch so the screen can be checked against the stored ID.
        val before = installId()
        launch()
        compose.onNodeWithText("Akun").performClick()
        waitFor("Device ID")
        compose.onNodeWithText("Device ID").performClick()
        waitFor(before)
        // A 17-character value with hyphens, which the screen refuses.
        compose.onNode(hasSetTextAction()).performTextInput("id-terlalu-pendek")
        compose.onNodeWithText("Simpan ID").performClick()
        waitFor("Format ID salah")
        // A refused value must leave the stored ID unchanged.
        assertEquals(before, installId())
        // A 25-character value of letters, digits and an underscore, which the screen accepts.
        val good = "idPerangkatLamaSaya_12345"
        // Replacement rather than input, so the refused text still in the field is not kept in
        // front of the new value.
        compose.onNode(hasSetTextAction()).performTextReplacement(good)
        compose.onNodeWithText("Simpan ID").performClick()
        waitFor("ID perangkat diganti.")
        compose.onNodeWithText(good).assertExists()
        assertEquals(good, installId())
    }
}
