/*
 * An incoming link that carries an app id opens that app's detail screen.
 */
package com.game.play.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.MainActivity
import com.game.play.stubs.StoreBackend
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DetailLinkTest {
    companion object {
        private val backend = StoreBackend.start().also { System.setProperty("porstore.backend", it.url) }

        @JvmStatic @AfterClass fun stop() = backend.stop()
    }

    private val link = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://share-app.example/app?id=balap-becak"))

    @get:Rule val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(link)) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    @Test fun appIdLinkOpensDetail() {
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            compose.onAllNodesWithText("Kayuh becak secepatnya", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
