/*
 * Start harness: runs the app as a user would open it, with Robolectric as the Android host. It
 * starts the store backend stand-in (StoreBackend, with its small catalogue) and points the app at
 * it through `porstore.backend`, adds the AndroidKeyStore stand-in, gives the host an online
 * Wi-Fi network, launches MainActivity, waits until the catalogue has loaded and prints every text
 * of the first screen from the semantics tree to stdout. It does only the host's part; the app
 * runs unchanged. Its name is outside surefire's test patterns, so `mvn test` skips it; start it
 * with `mvn -q test -Dtest=StartHarness -Dsurefire.failIfNoSpecifiedTests=false`.
 */
package com.game.play.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.MainActivity
import com.game.play.ui.StoreViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartHarness {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val backend = StoreBackend.start()
        System.setProperty("porstore.backend", backend.url)
        DeviceStandIns.install()
        // Jaringan host: online lewat Wi-Fi, seperti ponsel biasa.
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                var vm: StoreViewModel? = null
                scenario.onActivity { vm = ViewModelProvider(it)[StoreViewModel::class.java] }
                // Looper utama dijalankan selama menunggu, agar hasil muatan tiba di Main.
                compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); vm!!.apps.value.isNotEmpty() && !vm!!.loading.value }
                compose.waitForIdle()
                val texts = mutableListOf<String>()
                fun walk(n: SemanticsNode) {
                    (n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { listOf(it) }
                        ?: n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }).orEmpty().forEach { texts += it }
                    n.children.forEach(::walk)
                }
                walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                System.out.println("== PorStore, layar pertama (backend ${backend.url}) ==")
                texts.forEach { System.out.println(it) }
                System.out.flush()
            }
        } finally {
            backend.stop()
        }
    }
}
