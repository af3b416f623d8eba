/*
 * Remembers accepted submissions (id and name in SharedPreferences) until they show up in the
 * catalogue, then notifies once and forgets them. A submission is live when the catalogue holds an
 * app with its id. The catalogue is checked from UpdateCheckReceiver's periodic check only: right
 * after add the submission is still under review.
 */
package com.game.play.notify

import android.content.Context
import com.game.play.domain.model.AppInfo

object PublishWatch {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("publish_watch", Context.MODE_PRIVATE)

    fun add(ctx: Context, id: String, name: String) {
        if (id.isBlank()) return
        prefs(ctx).edit().putString(id, name).apply()
    }

    /** Beri tahu pengajuan yang sudah tayang di [apps], lalu berhenti memantaunya. */
    fun check(ctx: Context, apps: List<AppInfo>) {
        val p = prefs(ctx)
        for ((id, name) in p.all) {
            val app = apps.firstOrNull { it.id == id } ?: continue
            Notifier.info(ctx, Notifier.idFor("live-$id"), "Aplikasi sudah tayang",
                "${(name as? String)?.ifBlank { null } ?: app.name} sekarang tersedia di PorStore.")
            p.edit().remove(id).apply()
        }
    }
}
