/*
 * Tests ApkInstaller with Robolectric and the test backend: the Wi-Fi-only setting, the SHA-256
 * and signer checks that delete refused downloads, reuse and pruning of verified cached files, and
 * install/uninstall results delivered through InstallEvents. Each test gets a fresh
 * StoreRepository and a SettingsStore with Wi-Fi-only off. network() changes the transport of the
 * shadowed active network, and files() lists whatever remains under cacheDir.
 */
package com.game.play.data.install

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.game.play.TestApks
import com.game.play.data.BackendTest
import com.game.play.data.SettingsStore
import com.game.play.data.StoreRepository
import com.game.play.domain.model.AppInfo
import com.game.play.domain.model.InstalledInfo
import com.game.play.stubs.DeviceStandIns
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest : BackendTest() {
    private lateinit var repo: StoreRepository
    private lateinit var settings: SettingsStore
    private lateinit var installer: ApkInstaller

    /**
     * runBlocking is needed because setWifiOnly suspends; with the setting off, tests not about
     * networks are not refused by the Wi-Fi rule.
     */
    @Before fun up() = runBlocking {
        repo = StoreRepository(ctx)
        settings = SettingsStore(ctx).apply { setWifiOnly(false) }
        installer = ApkInstaller(ctx, repo, settings)
    }

    /** APK bertanda tangan yang sudah tayang, sebagai entri detail katalog (downloadUrl, sha256). */
    private suspend fun live(pkg: String): AppInfo = repo.loadDetail(publish(pkg), null)!!

    /**
     * Gives the current active network the given transport plus INTERNET, so the installer's
     * connection check sees that transport.
     */
    private fun network(transport: Int) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Returns "diterima" if the download succeeds, otherwise the IOException message.
     */
    private suspend fun refused(app: AppInfo): String =
        try { installer.download(app) {}; "diterima" } catch (e: IOException) { e.message!! }

    /**
     * All regular files under cacheDir, searched recursively.
     */
    private fun files() = ctx.cacheDir.walk().filter { it.isFile }.toList()

    @Test fun wifiOnlyRefusesMobileDataAndDownloadsOnWifi() = runBlocking {
        val app = live("com.ex.wifi")
        settings.setWifiOnly(true)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(refused(app).contains("hanya lewat Wi-Fi"))
        network(NetworkCapabilities.TRANSPORT_WIFI)
        var last = 0f
        val f = installer.download(app) { last = it }
        // The last progress value is exactly 1f.
        assertEquals(1f, last)
        // The downloaded file's lowercase hex SHA-256 must equal the catalogue's sha256.
        assertEquals(app.sha256, MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) })
    }

    @Test fun listedFileThatChangedSinceTheCatalogueIsRefusedAndRemoved() = runBlocking {
        val id = publish("com.ex.sha")
        val listed = repo.loadApps().data.single { it.id == id }
        // Versi baru tayang; entri daftar yang dipegang masih mencatat berkas lama.
        submit(TestApks.signed(tmp.root, "com.ex.sha", 2, "2.0"), "com.ex.sha", 2)
        // This catalogue read makes version 2 live, so the server now serves a file whose hash
        // differs from the one recorded in listed.
        repo.loadApps()
        assertTrue(refused(listed).contains("SHA-256 tidak cocok"))
        // The mismatched download leaves nothing behind in the cache.
        assertEquals(emptyList<File>(), files())
    }

    @Test fun fileNotSignedByTheRegisteredCertificateIsRefused() = runBlocking {
        val app = live("com.ex.cert")
        // Berkas lain untuk paket yang sama, ditandatangani kunci orang lain.
        val other = signedWithOtherKey(TestApks.build(tmp.root, "com.ex.cert"))
        // A new id and a null sha256 leave the hash check nothing to compare, so only the signer
        // check against the registered certificate can refuse this file.
        val swapped = app.copy(id = "tiruan", sha256 = null, downloadUrl = submitRepo.upload(source(other)))
        assertTrue(refused(swapped).contains("Tanda tangan APK tidak cocok"))
        assertEquals(emptyList<File>(), files())
    }

    /**
     * A second download returns the same file without rewriting it, which the unchanged 1000 ms
     * modification time shows. prune keeps the reusable file but removes an unrelated one beside
     * it. Once version 1 is installed, the file stops being reusable and prune deletes it.
     */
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
            packageName = "com.ex.reuse"; versionName = "1.0"; longVersionCode = 1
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
        // The Unconfined collector starts running immediately on this thread, so it is subscribed
        // before install emits anything.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { InstallEvents.flow.collect { events += it } }
        installer.install(app, installer.download(app) {})
        // Idling the main looper delivers the pending session result to the receiver before
        // versions are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only installed packages from the requested set appear in the result; "com.ex.none" is
        // absent.
        assertEquals(mapOf("com.ex.inst" to InstalledInfo("1.0", 1)), installer.installedVersions(setOf("com.ex.inst", "com.ex.none")))
        installer.uninstall(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyMap<String, InstalledInfo>(), installer.installedVersions(setOf("com.ex.inst")))
        // The install event carries app.id and the uninstall event carries app.name; the fourth
        // flag is true only for the uninstall, and both report "kode 0".
        assertEquals(listOf(InstallEvent(app.id, true, false, false, "kode 0"), InstallEvent(app.name, true, false, true, "kode 0")), events)
        job.cancel()
    }
}
