/*
 * Test base for running the app through MainActivity: BackendTest's store backend stand-in, an
 * online Wi-Fi network on the host and default settings, with helpers that launch the activity,
 * wait for and tap texts through the semantics tree, and catch the activities the app starts.
 */
package com.game.play

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.data.BackendTest
import com.game.play.data.SettingsStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")  // layar tinggi: seluruh daftar tersusun
abstract class AppTest : BackendTest() {
    @get:Rule val compose = createEmptyComposeRule()
    val app = ctx as Application
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun host() {
        network(wifi = true)
        // DataStore hidup selama JVM: pengaturan dikembalikan ke bawaan.
        runBlocking { SettingsStore(app).run { setWifiOnly(false); setNotifications(false); setPhotoPath(""); setUserName("") } }
    }

    @After fun closeActivity() { scenario?.close() }

    fun network(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        })
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java), wait: String? = "Kalkulator Saku") {
        scenario = ActivityScenario.launch(intent)
        wait?.let(::waitFor)
    }

    fun seen(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Menunggu [done]; looper utama dijalankan di antaranya agar broadcast dan pekerjaan Main tiba. */
    fun until(done: () -> Boolean) = compose.waitUntil(15_000) { idle(); done() }
    fun waitFor(text: String) = until { seen(text) }
    fun waitFor(m: SemanticsMatcher) = until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /** Tombol [label] pada baris aplikasi [app]. */
    fun tap(label: String, app: String) = compose.onNode(hasText(label) and hasAnyAncestor(hasText(app, substring = true))).performClick()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Activity berikutnya yang dimulai (layar konfirmasi sistem, peluncur aplikasi, pemilih foto). */
    fun started(): Intent {
        var next: Intent? = null
        until { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** POST ke backend seperti dari klien lain; balasan JSON. */
    fun post(path: String, body: JSONObject, vararg headers: Pair<String, String>): JSONObject =
        (URL("${backend.url}/$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            outputStream.use { it.write(body.toString().toByteArray()) }
            JSONObject((if (responseCode < 400) inputStream else errorStream).bufferedReader().readText())
        }
}
