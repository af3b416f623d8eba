/*
 * Reads catalogue JSON into AppInfo records. A list reply is a JSON array of apps, or an object
 * holding one under "apps"; a detail reply is one app object, or an object holding one under
 * "app". Entries without an id or a name are skipped, and anything that is not JSON gives null.
 */
package com.game.play.data.api

import com.game.play.domain.model.AppInfo
import org.json.JSONArray
import org.json.JSONObject

object AppParser {

    fun parseList(body: String): List<AppInfo>? {
        val arr = runCatching { JSONArray(body) }.getOrNull()
            ?: parseObject(body)?.optJSONArray("apps") ?: return null
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::app) }
    }

    fun parseDetail(body: String): AppInfo? {
        val obj = parseObject(body) ?: return null
        return app(obj.optJSONObject("app") ?: obj)
    }

    fun parseObject(body: String): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    /** The first of [keys] whose value is a non-blank string, or null. */
    fun pick(obj: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { k -> obj.optString(k).takeIf { !obj.isNull(k) && it.isNotBlank() } }

    private fun app(o: JSONObject): AppInfo? {
        val id = pick(o, "id") ?: return null
        val name = pick(o, "name") ?: return null
        val shots = o.optJSONArray("screenshots")
        return AppInfo(
            id = id,
            name = name,
            developer = o.optString("developer"),
            category = o.optString("category"),
            versionName = o.optString("versionName"),
            versionCode = o.optLong("versionCode"),
            sizeLabel = o.optString("sizeLabel"),
            rating = o.optDouble("rating", 0.0),
            ratingCount = o.optInt("ratingCount"),
            description = o.optString("description"),
            releaseNotes = o.optString("releaseNotes"),
            iconUrl = pick(o, "iconUrl"),
            screenshots = shots?.let { s -> (0 until s.length()).map { s.optString(it) }.filter { it.isNotBlank() } }.orEmpty(),
            downloadUrl = pick(o, "downloadUrl"),
            packageName = pick(o, "packageName"),
            sha256 = pick(o, "sha256"),
            fileType = pick(o, "fileType") ?: "apk",
            premiumDeveloper = o.optBoolean("premiumDeveloper"),
            shareCode = o.optString("shareCode"),
            downloads = o.optInt("downloads"),
        )
    }
}
