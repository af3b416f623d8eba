/*
 * Schedules or cancels the periodic update check with AlarmManager. The repeating alarm fires
 * UpdateCheckReceiver, which loads the catalogue and notifies about updates of installed apps and
 * about watched submissions that went live. Alarms do not survive a reboot; MainActivity applies
 * the stored setting again at every launch.
 */
package com.game.play.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

object UpdateScheduler {
    // Dua kali sehari; sistem boleh menggeser waktunya (inexact).
    private const val INTERVAL = AlarmManager.INTERVAL_HALF_DAY

    fun apply(ctx: Context, enabled: Boolean) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, UpdateCheckReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Same intent each time, so enabling again replaces the alarm instead of adding one.
        if (enabled) {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi)
        } else {
            am.cancel(pi)
        }
    }
}
