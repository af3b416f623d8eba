/*
 * Process-wide state shared by the install result receiver and the UI. It holds the result flow
 * and a foreground flag, the apps awaiting confirmation and one stored confirm intent.
 */
package com.game.play.data.install

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow

/** Status pemasangan bersama antara penerima broadcast dan UI. */
object InstallEvents {
    /**
     * With no replay, events emitted while nobody collects are lost.
     */
    val flow = MutableSharedFlow<InstallEvent>(extraBufferCapacity = 16)

    /** Apakah app sedang tampil di depan. */
    @Volatile
    var foreground: Boolean = false

    /** App yang menunggu konfirmasi pengguna. */
    val awaitingUser: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Intent konfirmasi yang belum dibuka. */
    @Volatile
    var pendingConfirm: Intent? = null
}
