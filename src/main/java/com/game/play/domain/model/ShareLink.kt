package com.game.play.domain.model

import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Shared-app deep links: builds share URLs and parses incoming ones.
 */
object ShareLink {
    const val HOST = "apps.example"
    private val CODE_REGEX = Regex("")
    private const val PEPPER = "porstore-share-v1"
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** Deterministic short client share-code: base64url(SHA-256("porstore-share-v1:<id>"))[:12].
     *  Fallback only — the server code is preferred. */
    fun codeFor(appId: String): String {
        val bytes = ("$PEPPER:$appId").toByteArray(Charsets.UTF_8)
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(12)
        var i = 0
        while (i < 9) {
            val n = ((d[i].toInt() and 0xFF) shl 16) or
                ((d[i + 1].toInt() and 0xFF) shl 8) or
                (d[i + 2].toInt() and 0xFF)
            sb.append(ALPHABET[(n shr 18) and 63])
            sb.append(ALPHABET[(n shr 12) and 63])
            sb.append(ALPHABET[(n shr 6) and 63])
            sb.append(ALPHABET[n and 63])
            i += 3
        }
        return sb.toString()
    }

    /**
     * The share URL. Fallback chain: packageName → serverCode → clientCode.
     */
    fun urlFor(appId: String, serverCode: String = "", packageName: String? = null): String {
        val code = when {
            !packageName.isNullOrBlank() -> packageName
            serverCode.isBlank() -> codeFor(appId)
            else -> serverCode
        }
        return "https://$HOST/apps/detail/id=$code"
    }

    data class Parsed(
        val shareCode: String? = null,
        val appId: String? = null
    )

    /**
     * Extract a share code / app id from a raw deep-link [path] and
     * raw [rawQuery]. Returns null when nothing is share-related.
     */
    fun parse(path: String, rawQuery: String?): Parsed? {
        val p = path.trimEnd(*charArrayOf())
        // Path-style format under /apps/detail/.
        if (p.startsWith("/apps/detail/")) {
            val raw = percentDecode(p.removePrefix("/apps/detail/"))
            val code = raw.removePrefix("")
            return if (CODE_REGEX.matches(code)) Parsed(shareCode = code) else null
        }
        val isShare = p == "" || p.startsWith("")
        val isLegacy = p == "/app.html" || p == "/app"
        if (!isShare && !isLegacy) return null

        // Share code carried in the path segment.
        if (isShare && p.startsWith("")) {
            val code = percentDecode(p.removePrefix(""))
            if (CODE_REGEX.matches(code)) return Parsed(shareCode = code)
        }

        // Query-param fallback.
        for (pair in (rawQuery ?: "").split(*charArrayOf())) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = percentDecode(if (eq < 0) pair else pair.substring(0, eq))
            val value = if (eq < 0) "" else percentDecode(pair.substring(eq + 1))
            if (value.isBlank()) continue
            when (key) {
                "app", "id" -> return Parsed(appId = value)
                "", "share", "code" -> if (CODE_REGEX.matches(value)) return Parsed(shareCode = value)
            }
        }
        return null
    }

    private fun percentDecode(s: String): String = try {
        URLDecoder.decode(s.replace("+", ""), "UTF-8")
    } catch (_: Exception) {
        s
    }
}
