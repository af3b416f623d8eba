/*
 * Stand-in for the device's package installer (PackageInstaller and its Session). Robolectric's
 * own commit sends the status at once without extras and installs nothing, and its uninstall
 * sends nothing. Here, as on a device for an app without install privileges:
 *
 *  install: the bytes written to the session (one APK, through openWrite) are read at commit
 *    (getPackageArchiveInfo). Not an APK -> STATUS_FAILURE_INVALID at once. Otherwise the status
 *    receiver gets STATUS_PENDING_USER_ACTION with EXTRA_INTENT = a confirm Intent (action
 *    android.content.pm.action.CONFIRM_INSTALL) and EXTRA_PACKAGE_NAME.
 *  uninstall(packageName, sender): package not installed -> STATUS_FAILURE at once; otherwise
 *    STATUS_PENDING_USER_ACTION with a confirm Intent (Intent.ACTION_UNINSTALL_PACKAGE, package: uri).
 *  The user's answer: DeviceStandIns.confirm(confirmIntent) (the test "starts" the confirm step;
 *    the intent is what the app started or put in its notification) installs the package into
 *    the shadow package manager (packageName, versionCode, versionName) or removes it, then sends
 *    STATUS_SUCCESS; confirm(intent, accept = false) sends STATUS_FAILURE_ABORTED (user cancelled).
 *  DeviceStandIns.askUser = false: no user step; success is sent at once after the change.
 *
 * Every status goes through the given IntentSender with EXTRA_STATUS, EXTRA_PACKAGE_NAME (and
 * EXTRA_STATUS_MESSAGE on failure); its PendingIntent must be FLAG_MUTABLE so the extras arrive.
 * Broadcasts are delivered when the main looper runs (shadowOf(getMainLooper()).idle()).
 * Registered in robolectric.properties. Robolectric runs @Resetter methods only for the shadows of
 * its shadow providers, not for ones listed there, so BackendTest calls reset() before each test.
 */
package com.game.play.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.VersionedPackage
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

@Implements(PackageInstaller::class)
class ShadowDeviceInstaller : ShadowPackageInstaller() {

    @Implementation
    override fun uninstall(packageName: String, statusReceiver: IntentSender) {
        val pm = RuntimeEnvironment.getApplication().packageManager
        if (runCatching { pm.getPackageInfo(packageName, 0) }.isFailure) {
            return send(statusReceiver, PackageInstaller.STATUS_FAILURE, packageName, "DELETE_FAILED_INTERNAL_ERROR")
        }
        ask(statusReceiver, packageName, Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$packageName"))) {
            shadowOf(pm).removePackage(packageName)
        }
    }

    @Implementation
    override fun uninstall(versionedPackage: VersionedPackage, statusReceiver: IntentSender) =
        uninstall(versionedPackage.packageName, statusReceiver)

    /** Sesi pemasangan: menampung byte APK, lalu commit menyerahkannya ke installer. */
    @Implements(PackageInstaller.Session::class)
    class Session : ShadowPackageInstaller.ShadowSession() {
        private val apk = ByteArrayOutputStream()

        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = apk

        @Implementation
        override fun commit(statusReceiver: IntentSender) = commitApk(apk.toByteArray(), statusReceiver)
    }

    companion object {
        @JvmStatic var askUser = true
        private val pending = HashMap<Int, (Boolean) -> Unit>()
        private var next = 0
        private const val EXTRA_TOKEN = "com.game.play.stubs.CONFIRM_TOKEN"

        private fun commitApk(bytes: ByteArray, statusReceiver: IntentSender) {
            val app = RuntimeEnvironment.getApplication()
            val file = File.createTempFile("session", ".apk", app.cacheDir).apply { writeBytes(bytes) }
            val parsed = try { app.packageManager.getPackageArchiveInfo(file.path, 0) } finally { file.delete() }
            if (parsed?.packageName == null) {
                return send(statusReceiver, PackageInstaller.STATUS_FAILURE_INVALID, null, "INSTALL_PARSE_FAILED_NOT_APK")
            }
            val info = PackageInfo().apply {
                packageName = parsed.packageName
                versionName = parsed.versionName
                longVersionCode = parsed.longVersionCode
                applicationInfo = ApplicationInfo().also { it.packageName = parsed.packageName }
            }
            ask(statusReceiver, info.packageName, Intent("android.content.pm.action.CONFIRM_INSTALL")) {
                shadowOf(app.packageManager).installPackage(info)
            }
        }

        /** Langkah persetujuan pengguna; [change] dijalankan saat pengguna menyetujui. */
        private fun ask(statusReceiver: IntentSender, pkg: String, confirm: Intent, change: () -> Unit) {
            val answer = { accept: Boolean ->
                if (accept) change()
                if (accept) send(statusReceiver, PackageInstaller.STATUS_SUCCESS, pkg, null)
                else send(statusReceiver, PackageInstaller.STATUS_FAILURE_ABORTED, pkg, "User rejected")
            }
            if (!askUser) return answer(true)
            val token = ++next
            pending[token] = answer
            send(statusReceiver, PackageInstaller.STATUS_PENDING_USER_ACTION, pkg, null) {
                putExtra(Intent.EXTRA_INTENT, confirm.putExtra(EXTRA_TOKEN, token))
            }
        }

        /** Jawaban pengguna atas Intent konfirmasi; false bila Intent itu bukan konfirmasi yang tertunda. */
        fun answer(confirm: Intent, accept: Boolean): Boolean {
            val step = pending.remove(confirm.getIntExtra(EXTRA_TOKEN, 0)) ?: return false
            step(accept)
            return true
        }

        private fun send(to: IntentSender, status: Int, pkg: String?, message: String?, more: Intent.() -> Unit = {}) {
            val fill = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(more)
            pkg?.let { fill.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, it) }
            message?.let { fill.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, it) }
            to.sendIntent(RuntimeEnvironment.getApplication(), 0, fill, null, null, null)
        }

        @JvmStatic
        fun reset() { askUser = true; pending.clear() }
    }
}
