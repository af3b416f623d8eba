/*
 * Talks to the store's api/premium endpoint for one install. Each call reads the install id from
 * SettingsStore, sends it as both X-Dev-Key and X-Install-Id, then runs the request and JSON
 * parsing on Dispatchers.IO. A non-ok response becomes an IOException through failure. The order
 * id returned by createOrder is what pollOrder expects, and claimDevice binds premium to this
 * install.
 */
package com.game.play.data

import android.util.Base64
import com.game.play.data.api.StoreApi
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Akses premium one-device, sisi client. Identitas perangkat = X-Install-Id dari
 * [SettingsStore.installId], dikirim juga sebagai X-Dev-Key.
 */
class PremiumRepository(
    private val settings: SettingsStore,
    private val api: StoreApi = StoreApi(),
) {
    /**
     * Each caller invokes this before withContext, so the settings read runs on the caller's
     * dispatcher.
     */
    private suspend fun headers(): Map<String, String> {
        val id = settings.installId()
        return mapOf("X-Dev-Key" to id, "X-Install-Id" to id)
    }

    private fun failure(code: Int, body: String): IOException {
        // The message comes from the error field when the body is JSON that has one. Otherwise it
        // is empty, so a 503 with a non-JSON body gives "Server membalas 503".
        val msg = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
        return IOException(msg.ifBlank { "Server membalas $code" })
    }

    /** Ambil paket + status premium perangkat ini. */
    suspend fun status(): PremiumStatus {
        val h = headers()
        return withContext(Dispatchers.IO) {
            val res = api.get("api/premium", emptyMap(), h)
            if (!res.ok) throw failure(res.code, res.body)
            val o = JSONObject(res.body)
            // If the limits object is missing, an empty one is used, so every limit takes its
            // default: freeMaxBytes 500 MiB and premiumMaxBytes 25 GiB.
            val lim = o.optJSONObject("limits") ?: JSONObject()
            PremiumStatus(
                premium          = o.optBoolean("premium"),
                boundElsewhere   = o.optBoolean("boundElsewhere"),
                premiumUntil     = if (o.isNull("premiumUntil")) null else o.optString("premiumUntil").takeIf { it.isNotBlank() },
                price            = o.optInt("price", 7000),
                days             = o.optInt("days", 30),
                freeMaxBytes     = lim.optLong("freeMaxBytes", 500L * 1024 * 1024),
                premiumMaxBytes  = lim.optLong("premiumMaxBytes", 25L * 1024 * 1024 * 1024),
                freeScreenshots  = lim.optInt("freeScreenshots", 4),
                premiumScreenshots = lim.optInt("premiumScreenshots", 8),
            )
        }
    }

    /** Bikin order + QR. Mengembalikan order dan apakah auto-verify aktif. */
    suspend fun createOrder(): Pair<PremiumOrder, Boolean> {
        val h = headers()
        return withContext(Dispatchers.IO) {
            val res = api.post("api/premium", "{}", h)
            if (!res.ok) throw failure(res.code, res.body)
            val o = JSONObject(res.body)
            // Unlike the opt calls, getJSONObject here and getString for id throw JSONException
            // when the field is missing.
            val ord = o.getJSONObject("order")
            // Only the text after "base64," is kept. No marker, or an empty remainder, leaves
            // qrB64 null, and a failed decode leaves png null instead of throwing.
            val qrB64 = ord.optString("qrPng").substringAfter("base64,", "").ifBlank { null }
            val png = qrB64?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            // payAmount falls back to amount, which in turn falls back to 7000.
            val order = PremiumOrder(
                id        = ord.getString("id"),
                amount    = ord.optInt("amount", 7000),
                payAmount = ord.optInt("payAmount", ord.optInt("amount", 7000)),
                status    = ord.optString("status", "pending"),
                qrPng     = png,
                qrUrl     = if (ord.isNull("qrUrl")) null else ord.optString("qrUrl").takeIf { it.isNotBlank() },
            )
            order to o.optBoolean("autoVerify")
        }
    }

    /** Poll status order. */
    suspend fun pollOrder(id: String): OrderPoll {
        val h = headers()
        return withContext(Dispatchers.IO) {
            // Same endpoint as status, told apart only by the order query parameter.
            val res = api.get("api/premium", mapOf("order" to id), h)
            if (!res.ok) throw failure(res.code, res.body)
            val o = JSONObject(res.body)
            OrderPoll(
                status     = o.optString("status", "pending"),
                premium    = o.optBoolean("premium"),
                autoVerify = o.optBoolean("autoVerify"),
            )
        }
    }

    /** Id instalasi perangkat ini ([SettingsStore.installId]). */
    suspend fun deviceId(): String = settings.installId()

    /**
     * Klaim premium untuk perangkat INI. Mengembalikan nilai "switched" dari
     * server; respons gagal dilempar lewat [failure].
     */
    suspend fun claimDevice(): Boolean {
        val h = headers()
        return withContext(Dispatchers.IO) {
            val res = api.post("api/premium?action=claim", "{}", h)
            if (!res.ok) throw failure(res.code, res.body)
            // A missing switched field reads as false.
            JSONObject(res.body).optBoolean("switched")
        }
    }
}
