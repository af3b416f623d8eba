/*
 * Runs the periodic check that UpdateScheduler's alarm fires. It refreshes the catalogue from the
 * network, notifies once per catalogue version about each installed app that has an update, then
 * lets PublishWatch look for watched submissions that are now live. Offline checks do nothing and
 * wait for the next alarm.
 */
package com.game.play.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.game.play.data.SettingsStore
import com.game.play.data.StoreRepository
import com.game.play.data.install.ApkInstaller
import com.game.play.domain.model.hasUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        val pending: PendingResult? = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                check(ctx)
            } catch (_: Exception) {
                // gagal → coba lagi pada alarm berikutnya
            } finally {
                pending?.finish()
            }
        }
    }

    private suspend fun check(ctx: Context) {
        val repo = StoreRepository(ctx)
        val apps = repo.refreshApps() ?: return
        val withPkg = apps.filter { it.packageName != null }
        val installed = ApkInstaller(ctx, repo, SettingsStore(ctx))
            .installedVersions(withPkg.mapNotNull { it.packageName }.toSet())
        // Versi yang sudah diberitahukan disimpan agar tiap versi hanya sekali.
        val seen = ctx.getSharedPreferences("update_notified", Context.MODE_PRIVATE)
        for (app in withPkg) {
            val version = "${app.versionCode}/${app.versionName}"
            if (!app.hasUpdate(installed[app.packageName]) || seen.getString(app.id, null) == version) continue
            Notifier.info(ctx, Notifier.idFor("update-${app.id}"), "Pembaruan tersedia",
                "${app.name}: versi ${app.versionName.ifBlank { "baru" }} siap dipasang.")
            seen.edit().putString(app.id, version).apply()
        }
        PublishWatch.check(ctx, apps)
    }
}
