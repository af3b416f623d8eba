/*
 * Starts the app against the store backend stand-in and checks that the catalogue from the server
 * is on screen.
 */
package com.game.play

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.stubs.StoreBackend
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    companion object {
        // Set before the rule starts the activity, so the first catalogue load already goes here.
        private val backend = StoreBackend.start().also { System.setProperty("porstore.backend", it.url) }

        @JvmStatic @AfterClass fun stop() = backend.stop()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsCatalogue() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Kalkulator Saku").fetchSemanticsNodes().isNotEmpty() }
    }
}
