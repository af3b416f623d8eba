/*
 * Wraps StoreApi for the developer submission flow: listing a developer's own apps, uploading each
 * submission file, and sending the final metadata. upload() runs once per file first, and each
 * returned address is placed into a Payload, which submit() turns into a JSON request body.
 * Request bodies are built with kotlinx.serialization, while responses are read with org.json.
 * Every failure, whether an HTTP code, an unreadable body or a missing field, surfaces as an
 * IOException whose message is meant for display. mine() splits the server's reply into live and
 * queued apps through the shared parse() helper.
 */
package com.game.play.data

import com.game.play.data.api.AppParser
import com.game.play.data.api.BlobUploader
import com.game.play.data.api.StoreApi
import com.game.play.data.api.UploadSource

import java.io.IOException

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.json.JSONArray
import org.json.JSONObject

/**
 * "Hantar Aplikasi" — pengembang menyerahkan aplikasi mereka sendiri
 * untuk ditinjau.
 *
 * Alurnya dua langkah:
 *   1. unggah berkasnya (APK + ikon + tangkapan layar) lewat
 *      [BlobUploader]/[api/upload-file], dapat alamatnya masing-masing;
 *   2. kirim metadata + alamat berkas itu ke [api/submit]; server menjawab
 *      lolos atau tertahan.
 */
class SubmitRepository(private val api: StoreApi = StoreApi()) {

    /** Ringkasan satu hasil pemeriksaan pada sebuah pengajuan. */
    class ReviewCheck(
        val title: String,
        val state: String,
        val detail: String,
    )

    /** Yang kembali dari server setelah pengajuan diproses (201 / 422). */
    class SubmitOutcome(
        val id: String,
        /** true bila diterima (201); false bila tertahan (422). */
        val accepted: Boolean,
        /** Kalimat ringkas untuk ditampilkan apa adanya. */
        val message: String,
        val checks: List<ReviewCheck>,
    )

    /**
     * Isi pengajuan: metadata (nama/paket/versi) dan alamat berkas hasil unggah.
     */
    class Payload(
        val name: String,
        val packageName: String,
        val developer: String,
        val category: String,
        val description: String,
        val releaseNotes: String = "",
        val versionName: String,
        val versionCode: Long,
        val apkUrl: String,
        val iconUrl: String,
        val screenshotUrls: List<String>,
        val sizeBytes: Long,
        val fileType: String,
    )

    /** Sebuah aplikasi milik penyerah, dipakai di layar kelola. */
    class MyUpload(
        val id: String,
        val name: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val category: String,
        val description: String,
        val iconUrl: String,
        val screenshots: List<String>,
        val status: String,
        val note: String,
    )

    /**
     * Semua aplikasi milik [devKey] — aktif maupun dalam antrean.
     */
    fun mine(devKey: String): MineResult {
        /**
         * Unlike submit(), the developer key header is always sent here, even when blank.
         */
        val res = api.get(
            path = "api/submit",
            params = mapOf("mine" to "1"),
            headers = mapOf("X-Dev-Key" to devKey),
        )
        if (!res.ok) {
            // Prefers the server's own "error" text; runCatching turns a non-JSON error body into
            // "", so the fallback message with the status code is used instead.
            val serverError = runCatching { JSONObject(res.body).optString("error") }
                .getOrDefault("")
            throw IOException(serverError.ifBlank {
                "Daftar aplikasi Anda belum bisa dimuat (kode ${res.code})."
            })
        }
        /**
         * A success response whose body is not JSON still becomes an IOException, so callers
         * handle a single exception type.
         */
        val obj = try { JSONObject(res.body) }
            catch (_: Exception) { throw IOException("Balasan dari server tidak bisa dibaca.") }
        /**
         * A missing "apps" or "pending" array yields an empty list, because parse() returns
         * nothing for null.
         */
        return MineResult(
            apps = parse(obj.optJSONArray("apps")),
            pending = parse(obj.optJSONArray("pending")),
        )
    }

    /**
     * Skips entries that are not objects; missing string fields become "" and a missing
     * versionCode becomes 0, following org.json opt defaults.
     */
    private fun parse(arr: JSONArray?): List<MyUpload> = buildList {
        if (arr == null) return@buildList
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            // Blank screenshot entries are dropped, and a missing array gives an empty list.
            val shots = a.optJSONArray("screenshots")?.let { s ->
                (0 until s.length()).map { s.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList()
            val review = a.optJSONObject("autoReview")
            // With no autoReview there is no note. The state "held" shows heldReason. Any other
            // state shows scan progress: scans 2 and minScans 3 read "(2 dari 3 pemeriksaan)", and
            // missing counts appear as 0.
            val note = when {
                review == null -> ""
                review.optString("state") == "held" ->
                    "Sedang ditinjau lebih lanjut: ${review.optString("heldReason")}"
                else ->
                    "Sedang diperiksa (${review.optInt("scans")} dari ${review.optInt("minScans")} " +
                        "pemeriksaan). Akan terbit sendiri kalau tidak ada masalah."
            }
            add(MyUpload(
                id = a.optString("id"),
                name = a.optString("name"),
                packageName = a.optString("packageName"),
                versionName = a.optString("versionName"),
                versionCode = a.optLong("versionCode"),
                category = a.optString("category"),
                description = a.optString("description"),
                iconUrl = a.optString("iconUrl"),
                screenshots = shots,
                status = a.optString("status"),
                note = note,
            ))
        }
    }

    /**
     * apps comes from the response's "apps" array and pending from its "pending" array, both
     * through parse().
     */
    class MineResult(val apps: List<MyUpload>, val pending: List<MyUpload>)

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly that size still goes the direct route,
     * because the check in upload() is strictly greater-than.
     */
    private companion object {
        /** Berkas di atas ukuran ini diunggah lewat [BlobUploader]. */
        const val SMALL_LIMIT = 4L * 1024 * 1024
    }

    /**
     * Unggah satu bahan pengajuan ([UploadSource]) ke penyimpanan milik server
     * dan kembalikan alamatnya. Berkas besar lewat [BlobUploader], berkas kecil
     * langsung lewat `postStream`.
     *
     * Pada jalur kecil, [onProgress] hanya dipanggil sekali setelah unggahan selesai.
     */
    fun upload(
        source: UploadSource,
        devKey: String? = null,
        installId: String? = null,
        onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    ): String {
        if (source.size > SMALL_LIMIT) {
            // The large route hands over everything, including progress reporting and the returned
            // address.
            return BlobUploader().upload(
                source = source,
                filename = source.name,
                contentType = source.mime,
                devKey = devKey,
                installId = installId,
                onProgress = onProgress,
            )
        }
        // Alamat balasan diambil dari salah satu field url/downloadUrl/fileUrl.
        val res = api.postStream(
            path = "api/upload-file",
            filename = source.name,
            contentType = source.mime,
            body = source.body(0, source.size, source.mime),
            // Header identitas hanya dikirim bila terisi, seperti pada submit().
            headers = buildMap {
                if (!devKey.isNullOrBlank()) put("X-Dev-Key", devKey)
                if (!installId.isNullOrBlank()) put("X-Install-Id", installId)
            },
        )
        // The error message quotes at most the first 200 characters of the body, which keeps long
        // HTML error pages short.
        if (!res.ok) {
            throw IOException(
                "${source.name} gagal diunggah (kode ${res.code}): ${res.body.take(200)}"
            )
        }
        // A body that AppParser cannot read as an object counts as a failed upload.
        val obj = AppParser.parseObject(res.body)
            ?: throw IOException(
                "Balasan server saat mengunggah tidak bisa dibaca: ${res.body.take(200)}"
            )
        // Laporkan 100% setelah server menerima berkas.
        onProgress(source.size, source.size)
        // If none of the three field names gives an address, the call throws, even though the
        // server has already accepted the file.
        return AppParser.pick(obj, "url", "downloadUrl", "fileUrl")
            ?: throw IOException(
                "Server tidak memberi alamat file setelah mengunggah: ${res.body.take(200)}"
            )
    }

    /** Kirim pengajuan yang sudah jadi; kembalikan hasil pemrosesannya. */
    fun submit(
        p: Payload,
        devKey: String? = null,
        installId: String? = null,
    ): SubmitOutcome {
        // versionCode and sizeBytes go out as JSON numbers; releaseNotes is always present,
        // defaulting to an empty string.
        val body = buildJsonObject {
            put("name", p.name)
            put("packageName", p.packageName)
            put("developer", p.developer)
            put("category", p.category)
            put("description", p.description)
            put("releaseNotes", p.releaseNotes)
            put("versionName", p.versionName)
            put("versionCode", p.versionCode)
            put("sizeBytes", p.sizeBytes)
            put("fileType", p.fileType)
            // Alamat berkas hasil unggah.
            put("apkUrl", p.apkUrl)
            put("iconUrl", p.iconUrl)
            // Screenshot addresses keep their list order, and an empty list is sent as [].
            put("screenshots", buildJsonArray {
                p.screenshotUrls.forEach { add(JsonPrimitive(it)) }
            })
        }.toString()

        // Header identitas hanya dikirim bila terisi.
        val headers = buildMap {
            // Blank values are treated as absent, so the header is omitted rather than sent empty.
            if (!devKey.isNullOrBlank()) put("X-Dev-Key", devKey)
            if (!installId.isNullOrBlank()) put("X-Install-Id", installId)
        }
        val res = api.post("api/submit", body, headers)

        // A 400 response means the submitted data was rejected; the server's "error" text is shown
        // when present, otherwise a generic message.
        if (res.code == 400) {
            val msg = runCatching { JSONObject(res.body).optString("error") }
                .getOrDefault("")
            throw IOException(msg.ifBlank { "Data pengajuan belum benar." })
        }
        // Only 201 and 422 carry an outcome body; every other code, including other 2xx codes,
        // throws with up to 240 characters of the body.
        if (res.code != 201 && res.code != 422) {
            throw IOException(
                "Pengajuan tidak diterima server (kode ${res.code}): ${res.body.take(240)}"
            )
        }
        val obj = try { JSONObject(res.body) }
            catch (_: Exception) {
                throw IOException("Balasan server tidak bisa dibaca: ${res.body.take(200)}")
            }

        val checks = mutableListOf<ReviewCheck>()
        // A missing "checks" array leaves the list empty, and entries that are not objects are
        // skipped.
        obj.optJSONArray("checks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                checks += ReviewCheck(
                    title = c.optString("title"),
                    state = c.optString("state"),
                    detail = c.optString("detail"),
                )
            }
        }

        // 201 means accepted, and 422 means held by automatic review; no other code reaches this
        // point.
        val accepted = res.code == 201
        // On 201 the message can be empty if the server omits it, while on 422 a blank reason
        // falls back to fixed text.
        val message = if (accepted) obj.optString("message")
        else obj.optString("reason").ifBlank { "Pengajuan ditolak oleh pemeriksaan otomatis." }

        return SubmitOutcome(
            id = obj.optString("id"),
            accepted = accepted,
            message = message,
            checks = checks,
        )
    }

}
