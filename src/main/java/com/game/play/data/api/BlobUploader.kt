/*
 * Uploads a source to the Blob storage API in fixed-size parts and returns the public URL the
 * service reports. fetchClientToken gets a bearer token from the store backend through StoreApi.
 * The create, upload and complete requests then all post to the same multipart URL and are told
 * apart by the action header that withAuth sets. The upload id and key from create go with every
 * later request, and the part etags are collected in order for complete.
 */
package com.game.play.data.api

import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Unggah langsung ke Vercel Blob secara multipart: file dikirim per bagian sebesar
 * [PART_SIZE], dan tiap bagian dicoba ulang bila gagal, tanpa mengulang seluruh unggahan.
 *
 * Token unggahan diminta ke backend lewat `blob.generate-client-token`, lalu multipart
 * dibuka (`?pathname=` berenkode persen), bagian-bagian diunggah, dan unggahan diselesaikan.
 */
class BlobUploader(private val http: OkHttpClient = ApiClient.http) {

    /**
     * Unggah [source] ke Blob di bawah nama [filename] dan kembalikan URL publiknya.
     * [onProgress] menerima (bytesSentSoFar, totalBytes).
     */
    @Throws(IOException::class, JSONException::class)
    fun upload(
        source: UploadSource,
        filename: String,
        contentType: String,
        devKey: String? = null,
        installId: String? = null,
        onProgress: (Long, Long) -> Unit
    ): String {
        val total = source.size

        // Token diminta sekali, lalu dipakai untuk semua langkah multipart.
        val token = fetchClientToken(filename, devKey, installId)
        // URLEncoder form-encodes spaces as "+", so they are rewritten to %20. A literal "+" is
        // already encoded as %2B and is left alone, e.g. "my game+1.apk" becomes
        // "my%20game%2B1.apk".
        val pathnameParam = URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
        val uploadBase = "${BLOB_API}mpu?pathname=$pathnameParam"

        // 1) Buka unggahan multipart.
        val create = call(
            withAuth(Request.Builder().url(uploadBase).post(ByteArray(0).toRequestBody()), token, "create")
                .header("x-content-type", contentType)
                .header("x-add-random-suffix", "1")
                .build()
        )
        val createJson = JSONObject(create)
        val uploadId = createJson.optString("uploadId")
        val key = createJson.optString("key")
        // optString returns an empty string for a missing field, so an absent id or key fails here
        // rather than being sent as empty headers later.
        if (uploadId.isBlank() || key.isBlank()) {
            throw IOException("Blob tidak mengembalikan uploadId: $createJson")
        }
        val keyParam = URLEncoder.encode(key, "UTF-8").replace("+", "%20")

        // 2) Unggah bagian satu per satu; tiap bagian diulang bila gagal.
        val parts = JSONArray()
        var offset = 0L
        var partNumber = 1
        while (offset < total) {
            // The last part takes whatever remains: a 40 MiB source gives parts of 16, 16 and 8
            // MiB. An empty source skips the loop and completes with an empty part list.
            val len = minOf(PART_SIZE, total - offset)
            val start = offset
            val partNum = partNumber
            // The body is rebuilt inside the block, so each attempt re-reads the range from start
            // and progress restarts at start. Only IOException is retried, so a reply that is not
            // valid JSON fails at once.
            val etag = retry(3) {
                val response = call(
                    withAuth(
                        Request.Builder().url(uploadBase)
                            .post(source.body(start, len, "application/octet-stream") { sent ->
                                onProgress(start + sent, total)
                            }),
                        token, "upload"
                    )
                        .header("x-mpu-key", keyParam)
                        .header("x-mpu-upload-id", uploadId)
                        .header("x-mpu-part-number", partNum.toString())
                        .build()
                )
                val json = JSONObject(response)
                json.optString("etag").takeIf { it.isNotBlank() }
                    ?: throw IOException("Bagian $partNum tanpa etag: $json")
            }
            // Parts are appended in upload order with ascending numbers, and this list is the body
            // of the complete request.
            parts.put(JSONObject().put("partNumber", partNumber).put("etag", etag))
            offset += len
            partNumber++
        }

        // 3) Selesaikan unggahan.
        val complete = call(
            withAuth(Request.Builder().url(uploadBase).post(parts.toString().toRequestBody("application/json".toMediaType())), token, "complete")
                .header("x-mpu-key", keyParam)
                .header("x-mpu-upload-id", uploadId)
                .build()
        )
        val final = JSONObject(complete)
        onProgress(total, total)
        val url = final.optString("url")
        if (url.isNullOrBlank()) throw IOException("Blob tidak mengembalikan URL: $final")
        return url
    }

    /**
     * Minta token unggahan ke backend lewat `blob.generate-client-token`.
     */
    @Throws(IOException::class, JSONException::class)
    private fun fetchClientToken(filename: String, devKey: String?, installId: String?): String {
        // clientPayload dikirim sebagai teks JSON {k, i}, atau null bila tanpa kunci.
        val clientPayload: Any = if (devKey.isNullOrBlank()) JSONObject.NULL
        else JSONObject().put("k", devKey).put("i", installId ?: JSONObject.NULL).toString()
        val payload = JSONObject()
            .put("type", "blob.generate-client-token")
            .put(
                "payload",
                JSONObject()
                    .put("pathname", filename)
                    .put("callbackUrl", "https://store-backend.example/api/upload-token")
                    .put("clientPayload", clientPayload)
                    .put("multipart", true)
            )
        val res = StoreApi(http).post("api/upload-token", payload.toString())
        // A non-success reply stops the upload before any Blob request, and the message keeps at
        // most 200 characters of the body.
        if (!res.ok) throw IOException("Token upload ditolak server (${res.code}): ${res.body.take(200)}")
        val token = JSONObject(res.body).optString("clientToken")
        if (token.isBlank()) throw IOException("Respons token tidak berisi clientToken.")
        return token
    }

    /**
     * Adds the bearer token, the API version and the step name. This action header is the only
     * thing that separates create, upload and complete.
     */
    private fun withAuth(builder: Request.Builder, token: String, action: String) = builder
        .header("authorization", "Bearer $token")
        .header("x-api-version", API_VERSION)
        .header("x-mpu-action", action)

    /**
     * The body is read before the status check so the error can quote its first 200 characters,
     * and use closes the response either way.
     */
    @Throws(IOException::class)
    private fun call(request: Request): String =
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("Vercel Blob membalas ${resp.code}: ${body.take(200)}")
            body
        }

    /**
     * Tries block up to times attempts and returns the first success. After the last failure it
     * rethrows that IOException, and with zero attempts it throws a generic one.
     */
    private fun <T> retry(times: Int, block: () -> T): T {
        var last: IOException? = null
        repeat(times) {
            try {
                return block()
            } catch (e: IOException) {
                last = e
            }
        }
        throw last ?: IOException("Unggah gagal")
    }

    companion object {
        private const val BLOB_API = "https://vercel.com/api/blob/"
        private const val API_VERSION = "13"
        // Ukuran tiap bagian multipart (16 MiB).
        private const val PART_SIZE = 16_777_216L
    }
}
