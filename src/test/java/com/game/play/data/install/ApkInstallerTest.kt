package com.game.play.data.install

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.game.play.TestApks
import com.game.play.TestStore
import com.game.play.data.SettingsStore
import com.game.play.data.StoreRepository
import com.game.play.domain.model.AppInfo
import com.game.play.domain.model.InstalledInfo
import com.game.play.stubs.DeviceStandIns
import com.game.play.stubs.StoreBackend
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: StoreBackend
    private lateinit var repo: StoreRepository
    private lateinit var settings: SettingsStore
    private lateinit var installer: ApkInstaller

    @Before fun up() = runBlocking {
        DeviceStandIns.install()
        backend = StoreBackend.start()
        System.setProperty("porstore.backend", backend.url)
        repo = StoreRepository(ctx)
        settings = SettingsStore(ctx).apply { setWifiOnly(false) }
        installer = ApkInstaller(ctx, repo, settings)
    }

    @After fun down() {
        System.clearProperty("porstore.backend")
        backend.stop()
    }

    /** APK bertanda tangan yang sudah tayang, sebagai entri detail katalog (downloadUrl, sha256). */
    private suspend fun live(pkg: String): AppInfo {
        val id = TestStore.submit(TestApks.signed(tmp.root, pkg, 2, "2.0"), "Game", pkg, 2, "2.0")
        repo.loadApps()
        return repo.loadDetail(id, null)!!
    }

    private fun network(transport: Int) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private suspend fun refused(app: AppInfo): String =
        try { installer.download(app) {}; "diterima" } catch (e: IOException) { e.message!! }

    private fun files() = ctx.cacheDir.walk().filter { it.isFile }.toList()

    @Test fun wifiOnlyRefusesMobileDataAndDownloadsOnWifi() = runBlocking {
        val app = live("com.ex.wifi")
        settings.setWifiOnly(true)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(refused(app).contains("hanya lewat Wi-Fi"))
        network(NetworkCapabilities.TRANSPORT_WIFI)
        var last = 0f
        val f = installer.download(app) { last = it }
        assertEquals(1f, last)
        assertEquals(app.sha256, MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) })
    }

    @Test fun fileDifferentFromCatalogueSha256IsRefusedAndRemoved() = runBlocking {
        val app = live("com.ex.sha").copy(sha256 = "AB".repeat(32))
        assertTrue(refused(app).contains("SHA-256 tidak cocok"))
        assertEquals(emptyList<File>(), files())
    }

    @Test fun fileNotSignedByTheRegisteredCertificateIsRefused() = runBlocking {
        val app = live("com.ex.cert")
        // Berkas lain untuk paket yang sama: tanpa tanda tangan pengembang terdaftar.
        val swapped = app.copy(id = "tiruan", sha256 = null, downloadUrl = TestStore.upload(TestApks.build(tmp.root, "com.ex.cert", 3)))
        assertTrue(refused(swapped).contains("Tanda tangan APK tidak cocok"))
        assertEquals(emptyList<File>(), files())
    }

    @Test fun verifiedFileIsReusedUntilItsVersionIsInstalled() = runBlocking {
        val app = live("com.ex.reuse")
        val f = installer.download(app) {}
        f.setLastModified(1000)
        assertEquals(f, installer.download(app) {})
        assertEquals(1000, f.lastModified())
        val stale = File(f.parentFile, "lama.apk").apply { writeText("x") }
        installer.prune()
        assertTrue(f.exists())
        assertFalse(stale.exists())
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ex.reuse"; versionName = "2.0"; longVersionCode = 2
            applicationInfo = ApplicationInfo().also { it.packageName = "com.ex.reuse" }
        })
        assertFalse(installer.hasReusable(app))
        installer.prune()
        assertFalse(f.exists())
    }

    @Test fun installAndUninstallGoThroughSessionsToTheReceiver() = runBlocking {
        DeviceStandIns.askUser = false
        val app = live("com.ex.inst")
        val events = mutableListOf<InstallEvent>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { InstallEvents.flow.collect { events += it } }
        installer.install(app, installer.download(app) {})
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("com.ex.inst" to InstalledInfo("2.0", 2)), installer.installedVersions(setOf("com.ex.inst", "com.ex.none")))
        installer.uninstall(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyMap<String, InstalledInfo>(), installer.installedVersions(setOf("com.ex.inst")))
        assertEquals(listOf(InstallEvent(app.id, true, false, false, "kode 0"), InstallEvent(app.name, true, false, true, "kode 0")), events)
        job.cancel()
    }
}
