/*
 * Wraps calls to the store backend, whose fixed base address is prefixed to every path. Each call
 * reads the whole body into an ApiResponse with its status code and does not throw on a
 * non-success status, so callers must check it. Network failures still throw IOException.
 */
package com.game.play.data.api

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Pembungkus client untuk API backend toko. */
class StoreApi(private val http: OkHttpClient = ApiClient.http) {

    /**
     * GET path dengan query params (nilai kosong dilewati). [callTimeoutSec], bila diisi,
     * membatasi total waktu panggilan.
     */
    @Throws(IOException::class)
    fun get(path: String, params: Map<String, String> = emptyMap(), headers: Map<String, String> = emptyMap(), callTimeoutSec: Long? = null): ApiResponse {
        val url = ("https://store-backend.example/" + path).toHttpUrl().newBuilder()
        // Blank values are dropped, so passing "" for an optional filter leaves the parameter out
        // entirely.
        for ((key, value) in params) if (value.isNotBlank()) url.addQueryParameter(key, value)
        // Custom headers are applied after Accept, and header replaces an existing value, so a
        // caller can override Accept.
        val req = Request.Builder().url(url.build()).header("Accept", "application/json").apply {
            for ((k, v) in headers) header(k, v)
        }.build()
        // A separate client is derived only when a timeout is given; otherwise the shared client
        // and its own timeouts apply.
        val client = if (callTimeoutSec != null) http.newBuilder()
            .callTimeout(callTimeoutSec, java.util.concurrent.TimeUnit.SECONDS).build() else http
        client.newCall(req).execute().use { resp ->
            return ApiResponse(resp.code, resp.body?.string().orEmpty())
        }
    }

    /**
     * Kembalikan lokasi redirect tanpa mengikutinya (HTTP 3xx), atau null kalau bukan
     * redirect.
     */
    fun redirectLocation(path: String, params: Map<String, String> = emptyMap()): String? {
        val url = ("https://store-backend.example/" + path).toHttpUrl().newBuilder()
        for ((key, value) in params) if (value.isNotBlank()) url.addQueryParameter(key, value)
        // Redirects are turned off so that the 3xx response itself comes back, and the call is
        // capped at ten seconds.
        val noFollow = http.newBuilder()
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        noFollow.newCall(Request.Builder().url(url.build()).build()).execute().use { resp ->
            if (resp.code !in 300..399) return null
            // A 3xx reply without a Location header also yields null.
            return resp.header("Location")
        }
    }

    /** POST JSON ke path dengan header tambahan opsional. */
    fun post(path: String, json: String, headers: Map<String, String> = emptyMap()): ApiResponse {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url("https://store-backend.example/" + path)
            .header("Accept", "application/json")
            .apply { for ((k, v) in headers) header(k, v) }
            .post(body).build()
        return execute(req)
    }

    /** POST aliran (mis. file biner) dengan meta lewat query dan header tambahan opsional. */
    fun postStream(path: String, filename: String, contentType: String, body: RequestBody, headers: Map<String, String> = emptyMap()): ApiResponse {
        // Filename and content type go as query parameters, which HttpUrl percent-encodes, while
        // the body carries only the raw bytes.
        val url = ("https://store-backend.example/" + path).toHttpUrl().newBuilder()
            .addQueryParameter("filename", filename)
            .addQueryParameter("contentType", contentType)
            .build()
        val req = Request.Builder().url(url).header("Accept", "application/json")
            .apply { for ((k, v) in headers) header(k, v) }
            .post(body).build()
        return execute(req)
    }

    /**
     * use closes the response after the body is read into a string, and a missing body becomes an
     * empty string.
     */
    private fun execute(req: Request): ApiResponse =
        http.newCall(req).execute().use { resp ->
            ApiResponse(resp.code, resp.body?.string().orEmpty())
        }
}
