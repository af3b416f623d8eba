/*
 * Checks that each SettingsStore setter persists and reads back through the combined AppSettings
 * emitted on flow. It also checks that installId is generated once, stays stable across reads, and
 * is replaced only by a value that passes setInstallId's check.
 */
package com.game.play.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())

    @Test fun settingsAreSavedAndReadBack() = runBlocking {
        store.setDark(false); store.setNotifications(true); store.setWifiOnly(true)
        store.setUserName("Sari"); store.setPhotoPath("/foto.jpg"); store.ensureUser()
        // After ensureUser the expected record carries 1 as its fourth field, next to the values
        // set above.
        assertEquals(AppSettings(false, true, true, 1, "Sari", "/foto.jpg"), store.flow.first())
        store.setDark(true); store.setUserName("")
        // An empty user name is not read back as empty: displayName comes back as "user1".
        store.flow.first().let { assertEquals(true to "user1", it.darkMode to it.displayName) }
    }

    @Test fun installIdIsKeptAndOnlyReplacedByAValidOne() = runBlocking {
        val id = store.installId()
        assertTrue(INSTALL_ID_FORMAT.matches(id))
        assertEquals(id, store.installId())
        // A short id is rejected with false and the stored id stays the same.
        assertFalse(store.setInstallId("id-pendek"))
        assertEquals(id, store.installId())
        // 26 characters: "id" plus 24 x's. The spaces around it below are gone when the id is read
        // back.
        val other = "id" + "x".repeat(24)
        assertTrue(store.setInstallId(" $other "))
        assertEquals(other, store.installId())
    }
}
