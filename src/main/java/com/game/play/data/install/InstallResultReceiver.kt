/*
 * Turns PackageInstaller status broadcasts into either a user confirmation step or a final
 * InstallEvent. A pending-action status marks an install as awaiting the user. It then opens the
 * confirm screen directly or through a notification. Any other status clears that state and emits
 * the result on InstallEvents.flow for the UI.
 */
package com.game.play.data.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.game.play.notify.Notifier

/**
 * Menerima hasil sesi PackageInstaller untuk pemasangan dan penghapusan; keduanya
 * dibedakan berdasarkan tindakan intent.
 *
 * Status -1 (STATUS_PENDING_USER_ACTION) berarti sistem perlu menampilkan layar
 * konfirmasi, yang intent-nya ada di extra EXTRA_INTENT. Jika app sedang di depan,
 * konfirmasi langsung dibuka; jika tidak, intent disimpan dan ditampilkan notifikasi
 * yang membukanya saat diketuk.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val uninstall = intent.action == ACTION_UNINSTALL
        val appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty()
        // For uninstall broadcasts the app id is the app name extra, so events and notification
        // ids are keyed by that value.
        val appId = if (uninstall) appName else intent.getStringExtra(EXTRA_APP_ID).orEmpty()
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm: Intent? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
            // Without a confirm intent there is nothing to show, so the broadcast ends with no
            // event.
            if (confirm == null) return
            // Starting an activity from a receiver context requires a new task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Only installs are tracked as awaiting the user; uninstall confirmations are not.
            if (!uninstall) InstallEvents.awaitingUser.add(appId)

            // Selama app sedang di depan, buka konfirmasi langsung tanpa notifikasi.
            if (InstallEvents.foreground) {
                try {
                    context.startActivity(confirm)
                    return
                } catch (e: Exception) { /* gagal → jatuh ke notifikasi */ }
            }

            // App di background → simpan intent dan tampilkan notifikasi yang
            // membuka konfirmasi saat diketuk.
            InstallEvents.pendingConfirm = confirm
            // Using appId.hashCode() as request code gives each app its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same app.
            val pi = PendingIntent.getActivity(
                context, appId.hashCode(), confirm,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The notification id comes from the app id, so a repeated request replaces that app's
            // earlier notification.
            Notifier.downloadDone(
                context,
                Notifier.idFor("confirm-$appId"),
                appName.ifBlank { "PorStore" },
                if (uninstall) "Ketuk untuk menghapus aplikasi." else "Ketuk untuk menyelesaikan pemasangan.",
                pi
            )
            return
        }

        // Hasil akhir sesi — berhasil, dibatalkan, atau gagal.
        InstallEvents.awaitingUser.remove(appId)
        // The stored confirm intent is a single slot, cleared by any final status.
        InstallEvents.pendingConfirm = null
        // Aborted is reported apart from success; when the system gives no message, the text falls
        // back to the numeric status code.
        InstallEvents.flow.tryEmit(
            InstallEvent(appId, status == PackageInstaller.STATUS_SUCCESS, status == PackageInstaller.STATUS_FAILURE_ABORTED, uninstall,
                msg.ifBlank { "kode $status" })
        )
    }

    companion object {
        /**
         * The receiver reads these action and extra keys, so the intents given to the installer
         * sessions must use the same values.
         */
        const val ACTION_INSTALL = "com.game.play.action.INSTALL_RESULT"
        const val ACTION_UNINSTALL = "com.game.play.action.UNINSTALL_RESULT"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_APP_NAME = "app_name"
        const val EXTRA_PACKAGE = "package"
    }
}
