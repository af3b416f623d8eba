/*
 * Reads the active network's capabilities to tell whether the device can reach the internet and
 * whether it is on Wi-Fi or Ethernet. Both checks share one capability lookup. It also maps common
 * network exceptions to readable messages.
 */
package com.game.play.data.install

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Status koneksi jaringan dan pesan untuk kegagalan jaringan.
 */
object Net {
    @Suppress("DEPRECATION")
    private fun caps(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // A missing connectivity service or no active network yields null, which both checks treat
        // as false.
        val net = cm.activeNetwork ?: return null
        return cm.getNetworkCapabilities(net)
    }

    /** Koneksi aktif ke internet? */
    fun isOnline(context: Context): Boolean =
        caps(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** Koneksi Wi-Fi atau Ethernet? */
    @Suppress("DEPRECATION")
    fun isWifi(context: Context): Boolean {
        val c = caps(context) ?: return false
        return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            // Ethernet juga dihitung sebagai koneksi tanpa kuota.
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Terjemahkan sebuah kegagalan jaringan menjadi pesan yang mudah dipahami,
     * atau pesan pengecualian itu sendiri / [fallback] untuk kegagalan lain.
     */
    fun describe(e: Throwable, fallback: String): String = when (e) {
        is SocketTimeoutException -> "waktu habis — koneksi lambat atau server tidak merespons"
        is UnknownHostException -> "tidak ada koneksi internet atau DNS gagal"
        is ConnectException -> "tidak bisa terhubung ke server"
        is SSLException -> "koneksi aman gagal (cek tanggal/jam HP atau matikan VPN)"
        else -> e.message?.takeIf { it.isNotBlank() } ?: fallback
    }
}
