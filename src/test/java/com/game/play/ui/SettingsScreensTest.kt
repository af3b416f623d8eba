/*
 * The settings, legal document and device ID screens through MainActivity (the catalogue comes
 * from the store backend stand-in): toggles saved, notifications cancelling and scheduling the
 * update check, a legal document opened from settings, and the device ID shown and replaced or
 * refused.
 */
package com.game.play.ui

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.MainActivity
import com.game.play.data.SettingsStore
import com.game.play.notify.UpdateCheckReceiver
import com.game.play.stubs.StoreBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsScreensTest {
    companion object {
        private val backend = StoreBackend.start().also { System.setProperty("porstore.backend", it.url) }

        @JvmStatic @AfterClass fun stop() = backend.stop()
    }

    private val store = SettingsStore(ApplicationProvider.getApplicationContext())

    // Stored before the activity starts: MainActivity then schedules the update check at launch.
    @get:Rule(order = 0) val stored = object : ExternalResource() {
        override fun before() = runBlocking { store.setDark(false); store.setNotifications(true); store.setWifiOnly(false) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The main looper is paused: each check first lets it run what the settings store posted.
    private fun settled(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }
    private fun waitFor(text: String) = settled { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        compose.onAllNodesWithContentDescription("Pengaturan")[0].performClick()
        waitFor("Mode gelap")
    }

    @Test fun togglesAreSavedAndNotificationsScheduleTheCheck() {
        val alarms = shadowOf(compose.activity.application.getSystemService(AlarmManager::class.java))
        settled { alarms.peekNextScheduledAlarm() != null }
        openSettings()
        listOf("Mode gelap", "Notifikasi", "Unduh lewat Wi-Fi saja").forEach { compose.onNodeWithText(it).performClick() }
        settled { runBlocking { store.flow.first() }.let { it.darkMode == true && !it.notifications && it.wifiOnly } }
        settled { alarms.peekNextScheduledAlarm() == null }
        compose.onNodeWithText("Notifikasi").performClick()
        settled { runBlocking { store.flow.first() }.notifications && alarms.peekNextScheduledAlarm() != null }
        assertEquals(UpdateCheckReceiver::class.java.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
    }

    @Test fun legalDocumentOpensFromSettings() {
        openSettings()
        compose.onNodeWithText("Kebijakan Privasi").performClick()
        waitFor("Halaman ini menjelaskan aturan dasar PorStore")
    }

    @Test fun deviceIdShownBadOneRefusedGoodOneSaved() {
        val before = runBlocking { store.installId() }
        compose.onNodeWithText("Akun").performClick()
        waitFor("Device ID")
        compose.onNodeWithText("Device ID").performClick()
        waitFor(before)
        compose.onNode(hasSetTextAction()).performTextInput("id-terlalu-pendek")
        compose.onNodeWithText("Simpan ID").performClick()
        waitFor("Format ID salah")
        assertEquals(before, runBlocking { store.installId() })
        val good = "idPerangkatLamaSaya_12345"
        compose.onNode(hasSetTextAction()).performTextReplacement(good)
        compose.onNodeWithText("Simpan ID").performClick()
        waitFor("ID perangkat diganti.")
        compose.onNodeWithText(good).assertExists()
        assertEquals(good, runBlocking { store.installId() })
    }
}
