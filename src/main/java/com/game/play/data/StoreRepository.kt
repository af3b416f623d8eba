/*
 * Fetches the app list, per-app details, download links, certificates, share codes and reviews
 * from StoreApi, running each call on the IO dispatcher. The app list and each app's detail are
 * fetched from the network first, with raw JSON bodies kept in filesDir as a fallback; details are
 * then merged over the list entry. Rating actions all post JSON to one endpoint with an action
 * field and the device id, returning null on success or a message on failure. Every catch rethrows
 * CancellationException first, so cancelling the calling coroutine is never turned into a fallback
 * result.
 */
package com.game.play.data

import android.content.Context
import android.provider.Settings
import com.game.play.data.api.ApiResponse
import com.game.play.data.api.AppParser
import com.game.play.data.api.StoreApi
import com.game.play.domain.model.AppInfo
import com.game.play.domain.model.Review
import com.game.play.domain.model.ReviewsInfo
import com.game.play.domain.model.ShareResult
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject

/**
 * The context is used only while fields initialise, for the settings store, the files directory
 * and ANDROID_ID; the api can be replaced through the constructor.
 */
class StoreRepository(context: Context, private val api: StoreApi = StoreApi()) {

    private val settingsStore = SettingsStore(context)

    /**
     * All cache files live directly in this private directory and persist across launches.
     */
    private val dir: File = context.filesDir

    // Falls back to a random id when ANDROID_ID is missing or too short.
    private val ratingDeviceId: String = Settings.Secure
        .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.length >= 8 } ?: UUID.randomUUID().toString()

    /**
     * Holds the raw body of the last list response that parsed; fetchApps writes it only after
     * parsing succeeds.
     */
    private val appsCache = File(dir, "cache_apps.json")

    /**
     * Suspends because installId is suspending; the header goes with review reads and with rating
     * post, delete and reply, but not with votes or download reports.
     */
    private suspend fun devHeaders(): Map<String, String> =
        mapOf("X-Dev-Key" to settingsStore.installId())

    /**
     * Parses the body as a JSON object and takes its "error" string; a non-JSON body, a missing
     * key or a blank value all yield the fallback, e.g. {"error":""} gives the fallback.
     */
    private fun errorOf(body: String, fallback: String): String =
        runCatching { JSONObject(body).optString("error") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * Every character outside letters, digits, underscore and hyphen becomes an underscore, so
     * "a/b.c" maps to cache_detail_a_b_c.json and the name stays inside dir; "a/b" and "a.b" share
     * one file.
     */
    private fun detailCache(id: String): File =
        File(dir, "cache_detail_${id.replace(Regex("[^A-Za-z0-9_-]"), "_")}.json")

    /**
     * Null for a missing path, a directory, or a failed read, so callers treat all three as "no
     * cache".
     */
    private fun readCache(file: File): String? =
        try {
            if (file.isFile) file.readText() else null
        } catch (e: IOException) {
            null
        }

    /**
     * Write failures are swallowed so a cache problem never fails the request that produced valid
     * data.
     */
    private fun writeCache(file: File, text: String) {
        try {
            file.writeText(text)
        } catch (e: IOException) {
        }
    }

    /**
     * Not wrapped in withContext, so the disk read runs on the caller's thread; empty when there
     * is no cache or it fails to parse.
     */
    fun cachedApps(): List<AppInfo> =
        readCache(appsCache)?.let { AppParser.parseList(it) } ?: emptyList()

    /**
     * On success the flag is false; on any failure the cached list is served with the flag true
     * and a readable message, which is an empty list if nothing was ever cached.
     */
    suspend fun loadApps(): LoadResult<List<AppInfo>> = withContext(Dispatchers.IO) {
        try {
            LoadResult(fetchApps(), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Serve the last cached list, marked as stale.
            LoadResult(cachedApps(), true, friendly(e))
        }
    }

    /**
     * Unlike loadApps there is no cache fallback: any failure gives null so the caller can keep
     * what it already shows.
     */
    suspend fun refreshApps(): List<AppInfo>? = withContext(Dispatchers.IO) {
        try {
            fetchApps()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Throws instead of returning null so loadApps can turn the IOException message into its error
     * text via friendly.
     */
    private fun fetchApps(): List<AppInfo> {
        val res = api.get("api/apps")
        if (!res.ok) throw IOException("Server membalas ${res.code}")
        val list = AppParser.parseList(res.body)
            ?: throw IOException("Format respons /api/apps tidak dikenali")
        writeCache(appsCache, res.body)
        return list
    }

    /**
     * Returns null only when base is null and neither the network nor the cache yields a parsed
     * detail.
     */
    suspend fun loadDetail(id: String, base: AppInfo?): AppInfo? = withContext(Dispatchers.IO) {
        val cacheFile = detailCache(id)
        val fresh = try {
            val res = api.get("api/detail", mapOf("id" to id))
            if (res.ok) {
                // Only a body that parses is cached, so a later readCache never stores an
                // unreadable response.
                AppParser.parseDetail(res.body)?.also { writeCache(cacheFile, res.body) }
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A non-ok reply, an exception or an unparseable body all fall back to the last cached
        // detail for this id.
        val detail = fresh ?: readCache(cacheFile)?.let { AppParser.parseDetail(it) }
        merge(base, detail)
    }

    /**
     * A non-blank redirect target wins; a blank or null one falls back to app.downloadUrl, and an
     * exception is rethrown only when there is no downloadUrl to fall back on.
     */
    suspend fun resolveDownloadUrl(app: AppInfo): String? = withContext(Dispatchers.IO) {
        try {
            val location = api.redirectLocation("api/download", mapOf("id" to app.id))
            if (!location.isNullOrBlank()) return@withContext location
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (app.downloadUrl == null) throw e
        }
        app.downloadUrl
    }

    /**
     * A 404 means no certificate is registered and gives null; other error codes throw, and
     * network exceptions are not caught, so callers must handle them.
     */
    suspend fun registeredCert(packageName: String): String? = withContext(Dispatchers.IO) {
        val res = api.get("api/certificate", mapOf("package" to packageName), callTimeoutSec = 20)
        when {
            res.code == 404 -> null
            !res.ok -> throw IOException("Server sertifikat membalas ${res.code}")
            else -> AppParser.parseObject(res.body)?.let { AppParser.pick(it, "certSha256") }
        }
    }

    /**
     * A 404 and an ok body that does not parse both map to NotFound; other codes become Error with
     * the code, and exceptions become Error with a readable message.
     */
    suspend fun resolveShare(code: String): ShareResult =
        withContext(Dispatchers.IO) {
            try {
                val res = api.get("api/detail", mapOf("share" to code))
                when {
                    res.code == 404 -> ShareResult.NotFound
                    !res.ok -> ShareResult.Error("Server membalas ${res.code}")
                    else -> AppParser.parseDetail(res.body)
                        ?.let { ShareResult.Found(it) }
                        ?: ShareResult.NotFound
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ShareResult.Error(friendly(e))
            }
        }

    /**
     * Any non-ok reply or JSON error yields null, so callers cannot tell a network failure from
     * bad data.
     */
    suspend fun loadReviews(id: String): ReviewsInfo? = withContext(Dispatchers.IO) {
        try {
            val res = api.get("api/rating", mapOf("app_id" to id, "device_id" to ratingDeviceId), devHeaders())
            if (!res.ok) return@withContext null
            val json = JSONObject(res.body)
            val arr = json.optJSONArray("reviews")
            val list = mutableListOf<Review>()
            // A missing array gives an empty list; non-object entries are skipped.
            if (arr != null) for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                val text = r.optString("review").trim()
                val own = r.optBoolean("own", false)
                // Rating-only entries are kept only for the user's own review.
                if (text.isEmpty() && !own) continue
                // optString gives "" for absent keys, so a missing author shows the default name
                // and a missing reply object leaves both reply fields empty.
                list += Review(
                    rating = r.optInt("rating"),
                    text = text,
                    author = r.optString("author").ifBlank { "Pengguna" },
                    createdAt = r.optString("created_at"),
                    id = r.optString("id"),
                    avatarUrl = r.optString("avatar"),
                    helpful = r.optInt("helpful", 0), unhelpful = r.optInt("unhelpful", 0), mine = r.optBoolean("mine", false),
                    mineDown = r.optBoolean("mineDown", false),
                    byDeveloper = r.optBoolean("byDeveloper", false),
                    own = own,
                    replyText = r.optJSONObject("reply")?.optString("text") ?: "",
                    replyAt = r.optJSONObject("reply")?.optString("at") ?: "",
                )
            }
            // Average and count come from the server and default to 0; count can exceed the list
            // size because entries were filtered above.
            ReviewsInfo(
                average = json.optDouble("average", 0.0),
                count = json.optInt("count", 0),
                reviews = list,
                owner = json.optBoolean("owner", false),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The review is trimmed and capped at 1000 chars and the author at 40; the avatar key is sent
     * only when non-blank, and network exceptions propagate to the caller.
     */
    suspend fun postRating(id: String, rating: Int, review: String = "", author: String = "", avatarB64: String? = null): String? =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("app_id", id); put("rating", rating); put("device_id", ratingDeviceId)
                put("review", review.trim().take(1000))
                put("author", author.trim().take(40))
                if (!avatarB64.isNullOrBlank()) put("avatar_b64", avatarB64)
            }.toString()
            val res = api.post("api/rating", body, headers = devHeaders())
            if (res.ok) null else errorOf(res.body, "Rating belum terkirim. Coba lagi.")
        }

    /**
     * Same endpoint as postRating, selected by action "delete"; null means the server accepted it.
     */
    suspend fun deleteRating(appId: String): String? = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("action", "delete")
            put("app_id", appId)
            put("device_id", ratingDeviceId)
        }.toString()
        val res = api.post("api/rating", body, headers = devHeaders())
        if (res.ok) null else errorOf(res.body, "Rating belum terhapus. Coba lagi.")
    }

    /**
     * The reply text is trimmed and capped at 500 chars before sending.
     */
    suspend fun replyReview(appId: String, reviewId: String, text: String): String? =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("action", "reply")
                put("app_id", appId)
                put("review_id", reviewId)
                put("device_id", ratingDeviceId)
                put("text", text.trim().take(500))
            }.toString()
            val res = api.post("api/rating", body, headers = devHeaders())
            if (res.ok) null else errorOf(res.body, "Balasan belum terkirim. Coba lagi.")
        }

    /**
     * Posted without devHeaders, unlike postRating, deleteRating and replyReview.
     */
    suspend fun voteHelpful(appId: String, reviewId: String, value: Boolean): String? = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("action", "helpful"); put("app_id", appId); put("review_id", reviewId)
            put("device_id", ratingDeviceId); put("value", value)
        }.toString()
        val res = api.post("api/rating", body)
        if (res.ok) null else errorOf(res.body, "Gagal menyimpan penilaian ulasan.")
    }

    /**
     * Mirrors voteHelpful with action "unhelpful" and its own fallback message.
     */
    suspend fun voteUnhelpful(appId: String, reviewId: String, value: Boolean): String? =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("action", "unhelpful"); put("app_id", appId); put("review_id", reviewId)
                put("device_id", ratingDeviceId); put("value", value)
            }.toString()
            val res = api.post("api/rating", body)
            if (res.ok) null else errorOf(res.body, "Penilaian ulasan belum tersimpan.")
        }

    /**
     * Returns the raw response, leaving the caller to check ok and the body.
     */
    suspend fun reportDownload(appId: String): ApiResponse = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("action", "download"); put("app_id", appId); put("device_id", ratingDeviceId) }.toString()
        api.post("api/rating", body)
    }

    // Detail fields win; blank or empty ones fall back to the list entry.
    private fun merge(base: AppInfo?, d: AppInfo?): AppInfo? {
        // With only one side present that side is returned unchanged.
        if (base == null) return d
        if (d == null) return base
        // The id always comes from base; numeric fields treat zero as missing, e.g. d.versionCode
        // 0 and base 12 give 12, so a real zero in the detail cannot override the list.
        return d.copy(
            id           = base.id,
            developer    = d.developer.ifBlank { base.developer },
            category     = d.category.ifBlank { base.category },
            versionName  = d.versionName.ifBlank { base.versionName },
            versionCode  = if (d.versionCode > 0) d.versionCode else base.versionCode,
            sizeLabel    = d.sizeLabel.ifBlank { base.sizeLabel },
            rating       = if (d.rating > 0.0) d.rating else base.rating,
            ratingCount  = if (d.ratingCount > 0) d.ratingCount else base.ratingCount,
            description  = d.description.ifBlank { base.description },
            iconUrl      = d.iconUrl ?: base.iconUrl,
            screenshots  = d.screenshots.ifEmpty { base.screenshots },
            downloadUrl  = d.downloadUrl ?: base.downloadUrl,
            packageName  = d.packageName ?: base.packageName,
            sha256       = d.sha256 ?: base.sha256,
            shareCode    = d.shareCode.ifBlank { base.shareCode },
            downloads    = if (d.downloads > 0) d.downloads else base.downloads,
        )
    }

    /**
     * The three connection failure types share one message; anything else shows its own message,
     * such as the status text thrown by fetchApps.
     */
    private fun friendly(e: Exception): String = when (e) {
        is UnknownHostException,
        is SocketTimeoutException,
        is ConnectException -> "Tidak ada koneksi internet."
        else -> e.message ?: "Gagal memuat data."
    }
}
