/*
 * Shared setup for tests that run the app through MainActivity: a fresh store backend stand-in per
 * test (porstore.backend points at it), the device stand-ins, an online Wi-Fi network on the host
 * and default settings, plus small helpers to launch the activity, wait for, tap and publish.
 */
package com.game.play

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.game.play.data.SettingsStore
import com.game.play.stubs.DeviceStandIns
import com.game.play.stubs.StoreBackend
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")  // layar tinggi: seluruh daftar tersusun
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    val app: Application = ApplicationProvider.getApplicationContext()
    var backend: StoreBackend = serve()
    var scenario: ActivityScenario<MainActivity>? = null

    fun serve() = StoreBackend.start().also { System.setProperty("porstore.backend", it.url) }

    @Before fun host() {
        // Robolectric memberi Application baru tiap tes, tetapi pabrik AndroidViewModel bawaan menyimpan
        // yang pertama secara statis (di perangkat hanya ada satu): dilupakan agar ViewModel memakai yang kini.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        DeviceStandIns.install()
        network(wifi = true)
        // DataStore hidup selama JVM: pengaturan dikembalikan ke bawaan.
        runBlocking { SettingsStore(app).run { setWifiOnly(false); setNotifications(false) } }
    }

    @After fun close() {
        scenario?.close()
        backend.stop()
    }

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
    fun waitFor(text: String) = compose.waitUntil(15_000) { seen(text) }
    fun waitGone(text: String) = compose.waitUntil(15_000) { !seen(text) }
    fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Activity berikutnya yang dimulai (konfirmasi pemasangan, peluncur aplikasi, pemilih foto). */
    fun started(): Intent {
        var next: Intent? = null
        compose.waitUntil(15_000) { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** Permintaan ke backend seperti dari klien lain; balasan JSON. */
    fun call(path: String, body: ByteArray, vararg headers: Pair<String, String>): JSONObject =
        (URL("${backend.url}/$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            outputStream.use { it.write(body) }
            JSONObject((if (responseCode < 400) inputStream else errorStream).bufferedReader().readText())
        }

    /** Seorang pengembang mengunggah dan mengajukan APK bertanda tangan; tayang pada baca katalog berikutnya. */
    fun publish(pkg: String, versionCode: Long, name: String = "Ular Tangga"): JSONObject {
        val apk = TestApks.signed(tmp.root, pkg, versionCode, "$versionCode.0", name).readBytes()
        fun upload(file: String, bytes: ByteArray) = call("api/upload-file?filename=$file", bytes).getString("url")
        val meta = JSONObject().put("name", name).put("developer", "Tim Uji").put("category", "Game")
            .put("packageName", pkg).put("versionCode", versionCode).put("versionName", "$versionCode.0").put("fileType", "apk")
            .put("iconUrl", upload("ikon.png", TestApks.png(48))).put("apkUrl", upload("$pkg.apk", apk))
        return call("api/submit", meta.toString().toByteArray(), "X-Dev-Key" to "kunci-uji")
    }
}
