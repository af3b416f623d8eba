/*
 * A stand-in for the store backend (store-backend.example) and the blob storage
 * (vercel.com/api/blob), for the tests and the start harness. One JDK HttpServer on 127.0.0.1 and a
 * free port serves the paths StoreApi and BlobUploader call, answering from its own memory: the
 * catalogue (seeded from catalogue.json), stored files (served back under /files/), ratings,
 * submissions and premium orders. The app reaches it when the JVM system property
 * `porstore.backend` holds [url]. Uploaded APKs are read with apksig for the signer certificate;
 * bundles (AAB), signed the JAR way, with java.util.jar. Catalogue entries carry the file's
 * downloadUrl and sha256.
 *
 * An accepted submission waits in the review queue; each catalogue read (GET api/apps) runs one
 * scan of every queued submission (its file must still verify), and after MIN_SCANS clean scans it
 * goes live under the id the submit reply gave (an update keeps the live app's id).
 *
 * Premium payment is billing: each order carries a QR code PNG (zxing) of its id and amount, and
 * stays pending (expiring after 30 minutes); nothing here pays. Only test code may mark an order
 * paid, by setting `orders[id].status = "paid"`.
 */
package com.game.play.stubs

import com.android.apksig.ApkVerifier
import com.android.apksig.util.DataSources
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests reach answer, which builds a Req and runs route under this object's lock, so handlers
 * touch the in-memory maps one at a time; an exception becomes a 500 JSON error. route matches
 * method and path, and an unmatched GET is looked up in the file store. store returns a link under
 * url/files/ and fileAt maps such a link back to its bytes, which is how catalogue entries,
 * downloads, certificates and scans find a file. Premium is recomputed from orders on each call:
 * premiumUntil adds DAYS to the newest paid order, and holder prefers a claimed install over that
 * order's install.
 */
class StoreBackend private constructor(private val server: HttpServer) {
    val url = "http://127.0.0.1:${server.address.port}"

    class App(val id: String, val owner: String, val shareCode: String, var meta: JSONObject) {
        val downloads = mutableSetOf<String>()
    }
    class Rating(val id: String, val device: String, val devKey: String) {
        var stars = 0; var text = ""; var author = ""; var avatar = ""; var at = ""
        var reply: JSONObject? = null
        val up = mutableSetOf<String>(); val down = mutableSetOf<String>()
    }
    class Submission(val id: String, val owner: String, val meta: JSONObject, var state: String, var heldReason: String) {
        var scans = 0
    }
    class Order(val id: String, val devKey: String, val install: String, val amount: Int, val created: Long) {
        @Volatile var status = "pending"
        /** Status polls answered so far. */
        @Volatile var polls = 0
        fun state() = if (status == "pending" && System.currentTimeMillis() - created > ORDER_TTL) "expired" else status
    }
    private class Stored(val type: String, val bytes: ByteArray)
    private class Mpu(val key: String, val type: String) { val parts = mutableMapOf<Int, Pair<String, ByteArray>>() }
    private class Res(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val location: String? = null)

    private val apps = LinkedHashMap<String, App>()
    private val ratings = mutableMapOf<String, MutableList<Rating>>()
    private val files = mutableMapOf<String, Stored>()
    private val tokens = mutableMapOf<String, String>()        // client token → pathname
    private val uploads = mutableMapOf<String, Mpu>()
    private val pending = LinkedHashMap<String, Submission>()  // package → newest submission
    private val claims = mutableMapOf<String, String>()        // dev key → install holding premium
    /** Premium orders by id; the status field is where test code marks an order paid. */
    val orders = ConcurrentHashMap<String, Order>()
    private var seq = 0

    init {
        val seed = StoreBackend::class.java.getResourceAsStream("/catalogue.json")?.use { String(it.readBytes()) }
        val arr = seed?.let { JSONObject(it).optJSONArray("apps") } ?: JSONArray()
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { apps[it.getString("id")] = App(it.getString("id"), "", rand(8), it) }
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    fun stop() = server.stop(0)

    private inner class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val q: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        private val headers = ex.requestHeaders
        val body: ByteArray = ex.requestBody.readBytes()
        fun h(name: String): String = headers.getFirst(name).orEmpty()
        fun obj() = runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject())
    }

    private fun answer(ex: HttpExchange) {
        val res = try { synchronized(this) { route(Req(ex)) } } catch (e: Exception) { err(500, e.toString()) }
        res.location?.let { ex.responseHeaders.add("Location", it) }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.write(res.body)
        ex.close()
    }

    private fun route(r: Req): Res = when ("${r.method} ${r.path}") {
        "GET /api/apps" -> { scan(); json(200, JSONObject().put("apps", JSONArray(apps.values.map { entry(it, false) }))) }
        "GET /api/detail" -> (apps[r.q["id"]] ?: apps.values.firstOrNull { r.q["share"] != null && it.shareCode == r.q["share"] })
            ?.let { json(200, entry(it, true)) } ?: err(404, "Aplikasi tidak ditemukan.")
        "GET /api/download" -> apps[r.q["id"]]?.meta?.optString("apkUrl")?.takeIf { fileAt(it) != null }
            ?.let { Res(302, location = it) } ?: err(404, "Berkas aplikasi tidak ditemukan.")
        "GET /api/certificate" -> apps.values.firstOrNull { it.meta.optString("packageName") == r.q["package"] }
            ?.let { fileAt(it.meta.optString("apkUrl")) }?.let { certOf(it.bytes) }
            ?.let { json(200, JSONObject().put("packageName", r.q["package"]).put("certSha256", it)) }
            ?: err(404, "Belum ada sertifikat untuk paket ini.")
        "GET /api/rating" -> reviews(r)
        "POST /api/rating" -> rate(r)
        "POST /api/upload-file" -> json(200, JSONObject().put("url", store("u/${rand(8)}/${r.q["filename"] ?: "file"}", r.q["contentType"].orEmpty(), r.body)))
        "POST /api/upload-token" -> token(r)
        "POST /api/blob/mpu" -> mpu(r)
        "POST /api/submit" -> submit(r)
        "GET /api/submit" -> mine(r)
        "GET /api/premium" -> if (r.q["order"] != null) poll(r) else premium(r)
        "POST /api/premium" -> if (r.q["action"] == "claim") claim(r) else order(r)
        else -> files[r.path.removePrefix("/files/")]?.takeIf { r.method == "GET" }
            ?.let { Res(200, it.bytes, it.type.ifBlank { "application/octet-stream" }) } ?: err(404, "Tidak ditemukan.")
    }

    // ---- katalog ----
    private fun entry(a: App, full: Boolean): JSONObject {
        val rs = ratings[a.id].orEmpty()
        val file = fileAt(a.meta.optString("apkUrl"))
        val o = JSONObject().put("id", a.id).put("shareCode", a.shareCode).put("downloads", a.downloads.size)
            .put("rating", average(rs)).put("ratingCount", rs.size).put("premiumDeveloper", premiumUntil(a.owner) != null)
            .put("sizeLabel", sizeLabel(file?.bytes?.size?.toLong() ?: a.meta.optLong("sizeBytes")))
        for (k in listOf("name", "developer", "category", "packageName", "versionName", "versionCode", "iconUrl", "fileType")) o.put(k, a.meta.opt(k))
        if (file != null) o.put("downloadUrl", a.meta.optString("apkUrl")).put("sha256", hex(digest("SHA-256", file.bytes)))
        if (full) for (k in listOf("description", "releaseNotes", "screenshots")) o.put(k, a.meta.opt(k))
        return o
    }

    /** One automatic-review scan of each queued submission; see the rule at the top. */
    private fun scan() {
        for ((pkg, s) in pending.entries.toList().filter { it.value.state == "scanning" }) {
            if (fileAt(s.meta.optString("apkUrl"))?.let { certOf(it.bytes) } == null) {
                s.state = "held"; s.heldReason = "Berkas APK hilang atau tanda tangannya tidak sah lagi."
                continue
            }
            if (++s.scans < MIN_SCANS) continue
            pending.remove(pkg)
            apps[s.id]?.let { it.meta = s.meta } ?: run { apps[s.id] = App(s.id, s.owner, rand(8), s.meta) }
        }
    }

    // ---- rating & ulasan ----
    private fun reviews(r: Req): Res {
        val app = apps[r.q["app_id"]] ?: return err(404, "Aplikasi tidak ditemukan.")
        val dev = r.q["device_id"].orEmpty()
        val rs = ratings[app.id].orEmpty()
        val list = rs.reversed().map { x ->
            JSONObject().put("id", x.id).put("rating", x.stars).put("review", x.text).put("author", x.author)
                .put("created_at", x.at).put("avatar", x.avatar).put("helpful", x.up.size).put("unhelpful", x.down.size)
                .put("mine", dev in x.up).put("mineDown", dev in x.down).put("own", x.device == dev)
                .put("byDeveloper", app.owner.isNotBlank() && x.devKey == app.owner).put("reply", x.reply)
        }
        return json(200, JSONObject().put("average", average(rs)).put("count", rs.size)
            .put("owner", r.h("X-Dev-Key").let { it.isNotBlank() && it == app.owner }).put("reviews", JSONArray(list)))
    }

    private fun rate(r: Req): Res {
        val o = r.obj()
        val app = apps[o.optString("app_id")] ?: return err(404, "Aplikasi tidak ditemukan.")
        val dev = o.optString("device_id").ifBlank { return err(400, "device_id kosong.") }
        val rs = ratings.getOrPut(app.id) { mutableListOf() }
        val review = rs.firstOrNull { it.id == o.optString("review_id") }
        return when (o.optString("action")) {
            "" -> {
                val stars = o.optInt("rating")
                if (stars !in 1..5) return err(400, "Rating harus 1 sampai 5.")
                val x = rs.firstOrNull { it.device == dev } ?: Rating(rand(10), dev, r.h("X-Dev-Key")).also { rs += it }
                x.stars = stars; x.text = o.optString("review"); x.author = o.optString("author"); x.at = Instant.now().toString()
                o.optString("avatar_b64").takeIf { it.isNotBlank() }?.let {
                    x.avatar = store("avatars/${x.id}-${rand(4)}.jpg", "image/jpeg", Base64.getMimeDecoder().decode(it))
                }
                json(200, JSONObject().put("average", average(rs)).put("count", rs.size))
            }
            "delete" -> if (rs.removeIf { it.device == dev }) json(200, JSONObject().put("count", rs.size))
                else err(404, "Belum ada rating untuk dihapus.")
            "reply" -> when {
                r.h("X-Dev-Key").isBlank() || r.h("X-Dev-Key") != app.owner -> err(403, "Hanya pengembang aplikasi ini yang bisa membalas.")
                review == null -> err(404, "Ulasan tidak ditemukan.")
                else -> {
                    val text = o.optString("text").trim()
                    review.reply = if (text.isEmpty()) null else JSONObject().put("text", text).put("at", Instant.now().toString())
                    json(200, JSONObject().put("reply", review.reply))
                }
            }
            "helpful", "unhelpful" -> {
                if (review == null) return err(404, "Ulasan tidak ditemukan.")
                val (mine, other) = if (o.optString("action") == "helpful") review.up to review.down else review.down to review.up
                if (o.optBoolean("value")) { mine += dev; other -= dev } else mine -= dev
                json(200, JSONObject().put("helpful", review.up.size).put("unhelpful", review.down.size))
            }
            "download" -> { app.downloads += dev; json(200, JSONObject().put("downloads", app.downloads.size)) }
            else -> err(400, "Aksi tidak dikenal.")
        }
    }

    // ---- penyimpanan berkas & Blob multipart ----
    private fun store(key: String, type: String, bytes: ByteArray): String {
        files[key] = Stored(type, bytes)
        return "$url/files/" + key.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
    }

    private fun fileAt(u: String?): Stored? = u?.takeIf { it.startsWith("$url/files/") }?.let { files[dec(it.removePrefix("$url/files/"))] }

    private fun token(r: Req): Res {
        val o = r.obj()
        if (o.optString("type") != "blob.generate-client-token") return err(400, "Jenis permintaan tidak dikenal.")
        val pathname = o.optJSONObject("payload")?.optString("pathname").orEmpty().ifBlank { return err(400, "pathname kosong.") }
        val t = "vercel_blob_client_${rand(24)}"
        tokens[t] = pathname
        return json(200, JSONObject().put("clientToken", t))
    }

    private fun mpu(r: Req): Res {
        val token = r.h("authorization").removePrefix("Bearer ")
        if (tokens[token] == null || tokens[token] != r.q["pathname"]) return err(403, "Token unggah tidak sah.")
        if (r.h("x-mpu-action") == "create") {
            val p = r.q.getValue("pathname")
            val dot = p.lastIndexOf('.').let { if (it < 0) p.length else it }
            val key = if (r.h("x-add-random-suffix") == "1") p.substring(0, dot) + "-" + rand(10) + p.substring(dot) else p
            val id = rand(16)
            uploads[id] = Mpu(key, r.h("x-content-type"))
            return json(200, JSONObject().put("uploadId", id).put("key", key))
        }
        val id = r.h("x-mpu-upload-id")
        val up = uploads[id]?.takeIf { it.key == dec(r.h("x-mpu-key")) } ?: return err(404, "Unggahan multipart tidak ditemukan.")
        return when (r.h("x-mpu-action")) {
            "upload" -> {
                val n = r.h("x-mpu-part-number").toIntOrNull()?.takeIf { it > 0 } ?: return err(400, "Nomor bagian tidak sah.")
                val etag = hex(digest("MD5", r.body))
                up.parts[n] = etag to r.body
                json(200, JSONObject().put("etag", etag))
            }
            "complete" -> {
                val list = runCatching { JSONArray(String(r.body)) }.getOrElse { return err(400, "Daftar bagian tidak terbaca.") }
                val out = ByteArrayOutputStream()
                for (i in 0 until list.length()) {
                    val p = list.getJSONObject(i)
                    val part = up.parts[p.optInt("partNumber")]
                    if (part == null || part.first != p.optString("etag")) return err(400, "Etag bagian ${p.optInt("partNumber")} tidak cocok.")
                    out.write(part.second)
                }
                uploads.remove(id); tokens.remove(token)
                json(200, JSONObject().put("url", store(up.key, up.type, out.toByteArray())).put("pathname", up.key).put("contentType", up.type))
            }
            else -> err(400, "x-mpu-action tidak dikenal.")
        }
    }

    // ---- pengajuan ----
    private fun submit(r: Req): Res {
        val key = r.h("X-Dev-Key")
        val p = r.obj()
        val pkg = p.optString("packageName")
        val vc = p.optLong("versionCode")
        val file = fileAt(p.optString("apkUrl"))
        val live = apps.values.firstOrNull { it.meta.optString("packageName") == pkg }
        val premium = premiumUntil(key) != null
        val bad = when {
            key.isBlank() -> "Kunci pengembang tidak ada."
            p.optString("name").isBlank() -> "Nama aplikasi wajib diisi."
            !Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$").matches(pkg) -> "Nama paket tidak sah."
            vc <= 0 -> "Kode versi harus lebih dari 0."
            p.optString("iconUrl").isBlank() -> "Foto aplikasi wajib ada."
            (p.optJSONArray("screenshots")?.length() ?: 0) > (if (premium) PREMIUM_SHOTS else FREE_SHOTS) -> "Terlalu banyak screenshot."
            (file?.bytes?.size ?: 0) > (if (premium) PREMIUM_BYTES else FREE_BYTES) -> "Berkas terlalu besar untuk akun ini."
            live != null && live.owner != key -> "Paket ini milik pengembang lain."
            else -> null
        }
        if (bad != null) return err(400, bad)
        val checks = JSONArray()
        fun check(title: String, state: String, detail: String) = checks.put(JSONObject().put("title", title).put("state", state).put("detail", detail))
        check("Berkas terunggah", if (file != null) "pass" else "fail", if (file != null) "${file.bytes.size} byte diterima." else "Berkas tidak ada di penyimpanan.")
        val v = file?.let { verify(it.bytes) }?.takeIf { it.isVerified }
        val cert = v?.let { signer(it) } ?: file?.let { jarSigner(it.bytes) }
        when {
            cert == null -> check("Tanda tangan", "fail", "Berkas tidak bertanda tangan sah.")
            v != null && p.optString("fileType") == "apk" && !v.isVerifiedUsingV2Scheme && !v.isVerifiedUsingV3Scheme ->
                check("Tanda tangan", "warn", "Hanya skema v1; Android baru lebih suka v2/v3.")
            else -> check("Tanda tangan", "pass", "Sertifikat SHA-256 $cert.")
        }
        if (live != null) {
            val oldVc = live.meta.optLong("versionCode")
            check("Kode versi", if (vc > oldVc) "pass" else "fail", "Versi tayang $oldVc, pengajuan $vc.")
            val oldCert = fileAt(live.meta.optString("apkUrl"))?.let { certOf(it.bytes) }
            when {
                oldCert == null -> check("Sertifikat sama", "warn", "Versi tayang tidak punya sertifikat pembanding.")
                else -> check("Sertifikat sama", if (oldCert == cert) "pass" else "fail",
                    if (oldCert == cert) "Sama dengan versi tayang." else "Berbeda dengan versi tayang.")
            }
        }
        val failed = (0 until checks.length()).map { checks.getJSONObject(it) }.filter { it.getString("state") == "fail" }
        val id = live?.id ?: "app${++seq}"
        val reason = failed.joinToString("; ") { "${it.getString("title")}: ${it.getString("detail")}" }
        pending[pkg] = Submission(id, key, p, if (failed.isEmpty()) "scanning" else "held", reason)
        return if (failed.isEmpty()) json(201, JSONObject().put("id", id).put("checks", checks)
            .put("message", "Pengajuan diterima. Aplikasi tampil setelah pemeriksaan otomatis selesai."))
        else json(422, JSONObject().put("id", id).put("reason", reason).put("checks", checks))
    }

    private fun mine(r: Req): Res {
        val key = r.h("X-Dev-Key").ifBlank { return err(401, "Kunci pengembang kosong.") }
        fun item(id: String, meta: JSONObject, status: String) = JSONObject(meta, arrayOf("name", "packageName", "versionName",
            "versionCode", "category", "description", "iconUrl", "screenshots")).put("id", id).put("status", status)
        val live = apps.values.filter { it.owner == key }.map { item(it.id, it.meta, "live") }
        val queued = pending.values.filter { it.owner == key }.map {
            item(it.id, it.meta, if (it.state == "held") "held" else "review").put("autoReview", JSONObject().put("state", it.state)
                .put("scans", it.scans).put("minScans", MIN_SCANS).put("heldReason", it.heldReason))
        }
        return json(200, JSONObject().put("apps", JSONArray(live)).put("pending", JSONArray(queued)))
    }

    // ---- premium ----
    private fun premiumUntil(key: String): Long? = orders.values.filter { it.devKey == key && it.state() == "paid" }
        .maxOfOrNull { it.created + DAYS * 86_400_000L }?.takeIf { it > System.currentTimeMillis() }

    private fun holder(key: String) = claims[key] ?: orders.values.filter { it.devKey == key && it.state() == "paid" }.maxByOrNull { it.created }?.install

    private fun premiumHere(r: Req) = premiumUntil(r.h("X-Dev-Key")) != null && holder(r.h("X-Dev-Key")) == r.h("X-Install-Id")

    private fun premium(r: Req): Res {
        val key = r.h("X-Dev-Key").ifBlank { return err(400, "Id perangkat kosong.") }
        val until = premiumUntil(key)
        return json(200, JSONObject().put("premium", premiumHere(r)).put("boundElsewhere", until != null && !premiumHere(r))
            .put("premiumUntil", until?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("price", PRICE).put("days", DAYS).put("limits", JSONObject().put("freeMaxBytes", FREE_BYTES)
                .put("premiumMaxBytes", PREMIUM_BYTES).put("freeScreenshots", FREE_SHOTS).put("premiumScreenshots", PREMIUM_SHOTS)))
    }

    private fun order(r: Req): Res {
        val key = r.h("X-Dev-Key").ifBlank { return err(400, "Id perangkat kosong.") }
        val o = Order("ord${rand(12)}", key, r.h("X-Install-Id"), PRICE, System.currentTimeMillis())
        orders[o.id] = o
        return json(200, JSONObject().put("autoVerify", false).put("order", JSONObject().put("id", o.id)
            .put("amount", o.amount).put("payAmount", o.amount).put("status", o.state())
            .put("qrPng", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng("order=${o.id}&amount=${o.amount}")))))
    }

    private fun poll(r: Req): Res {
        val o = orders[r.q["order"]]?.takeIf { it.devKey == r.h("X-Dev-Key") } ?: return err(404, "Pesanan tidak ditemukan.")
        o.polls++
        return json(200, JSONObject().put("status", o.state()).put("premium", premiumHere(r)).put("autoVerify", false))
    }

    private fun claim(r: Req): Res {
        val key = r.h("X-Dev-Key")
        if (premiumUntil(key) == null) return err(403, "Belum ada Premium aktif untuk dipindahkan.")
        val switched = holder(key) != r.h("X-Install-Id")
        claims[key] = r.h("X-Install-Id")
        return json(200, JSONObject().put("switched", switched).put("premium", true))
    }

    // ---- bantu ----
    private fun verify(bytes: ByteArray) = runCatching {
        ApkVerifier.Builder(DataSources.asDataSource(ByteBuffer.wrap(bytes))).setMinCheckedPlatformVersion(24).build().verify()
    }.getOrNull()

    private fun signer(v: ApkVerifier.Result) = v.signerCertificates.firstOrNull()?.let { hex(digest("SHA-256", it.encoded)) }
    private fun certOf(bytes: ByteArray) = verify(bytes)?.takeIf { it.isVerified }?.let { signer(it) } ?: jarSigner(bytes)

    /**
     * The signer of a bundle (no AndroidManifest.xml at its root), signed the JAR way: read with
     * java.util.jar's verification, every entry outside META-INF must carry the same signer.
     */
    private fun jarSigner(bytes: ByteArray): String? {
        val f = File.createTempFile("bundle", ".aab")
        return try {
            f.writeBytes(bytes)
            JarFile(f, true).use { jar ->
                if (jar.getEntry("AndroidManifest.xml") != null) return null
                val certs = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                    jar.getInputStream(e).use { it.readBytes() }   // tanda tangan entri diperiksa saat dibaca habis
                    e.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.firstOrNull()
                }
                certs.firstOrNull()?.takeIf { c -> certs.all { it == c } }?.let { hex(digest("SHA-256", it.encoded)) }
            }
        } catch (_: Exception) {
            null
        } finally {
            f.delete()
        }
    }

    /** A QR code of [text] as a black-on-white PNG (zxing). */
    private fun qrPng(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun average(rs: List<Rating>) = if (rs.isEmpty()) 0.0 else rs.sumOf { it.stars } / rs.size.toDouble()
    private fun sizeLabel(b: Long) = when {
        b <= 0 -> ""
        b >= 1L shl 30 -> String.format(Locale.US, "%.2f GB", b / 1_073_741_824.0)
        b >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", b / 1_048_576.0)
        else -> "${b / 1024} KB"
    }
    private fun json(code: Int, o: Any) = Res(code, o.toString().toByteArray())
    private fun err(code: Int, msg: String) = json(code, JSONObject().put("error", msg))

    companion object {
        const val MIN_SCANS = 1
        const val PRICE = 7000
        const val DAYS = 30
        const val FREE_BYTES = 500L * 1024 * 1024
        const val PREMIUM_BYTES = 25L * 1024 * 1024 * 1024
        const val FREE_SHOTS = 4
        const val PREMIUM_SHOTS = 8
        const val ORDER_TTL = 30 * 60_000L

        fun start() = StoreBackend(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0))

        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        private fun rand(n: Int) = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789".random() }.joinToString("")
        private fun digest(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b)
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
}
