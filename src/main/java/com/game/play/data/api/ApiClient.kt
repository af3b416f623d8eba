/*
 * Holds the one OkHttpClient that every backend and upload call shares. When the JVM system
 * property porstore.backend is set (for example http://127.0.0.1:8765), requests for the store
 * backend and the blob storage hosts go to that address instead, path and query kept; unset,
 * nothing changes.
 */
package com.game.play.data.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object ApiClient {
    private val BACKEND_HOSTS = setOf("store-backend.example", "vercel.com")

    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val req = chain.request()
            val base = System.getProperty("porstore.backend")?.toHttpUrlOrNull()
            if (base == null || req.url.host !in BACKEND_HOSTS) {
                chain.proceed(req)
            } else {
                val url = req.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(req.newBuilder().url(url).build())
            }
        }
        .build()
}
