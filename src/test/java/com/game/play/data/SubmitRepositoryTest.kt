/*
 * Tests SubmitRepository's upload paths and progress callback, the identity headers, the outcome
 * of submission checks and how held or accepted submissions appear in mine(). It also covers the
 * update rules and the server's validation messages. An accepted submission shows as pending in
 * mine() until a StoreRepository catalogue read takes place, and only then is listed as live. That
 * is why the tests place a catalogue read between the two mine() calls.
 */
package com.game.play.data

import com.game.play.TestApks
import com.game.play.data.api.ApiClient
import com.game.play.data.signing.DevSigner
import com.game.play.data.verifier.CertVerifier
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubmitRepositoryTest : BackendTest() {
    /**
     * Downloads a URL with the shared client and returns the body, used to prove an uploaded file
     * reads back unchanged.
     */
    private fun fetch(url: String) = ApiClient.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
    /**
     * Maps check titles to state strings, so tests can assert named checks regardless of order; if
     * a title repeated, associate would keep the last one.
     */
    private fun states(out: SubmitRepository.SubmitOutcome) = out.checks.associate { it.title to it.state }

    @Test fun smallFileGoesStraightAndLargeFileInPartsThroughBlob() {
        val small = tmp.newFile("ikon.png").apply { writeBytes(TestApks.png(16)) }
        val sent = mutableListOf<Long>()
        val url = submitRepo.upload(source(small)) { done, _ -> sent += done }
        assertArrayEquals(small.readBytes(), fetch(url))
        // A small file reports progress exactly once, with its full length.
        assertEquals(listOf(small.length()), sent)
        // Two parts: 16 MiB and the rest.
        val big = tmp.newFile("besar.apk").apply { writeBytes(Random(7).nextBytes(16 * 1024 * 1024 + 3000)) }
        sent.clear()
        val key = installId()
        // The large file is 16 × 1024 × 1024 + 3000 = 16,780,216 bytes, and Random(7) makes its
        // content repeatable. The same value is passed as developer key and install id.
        val bigUrl = submitRepo.upload(source(big), key, key) { done, _ -> sent += done }
        assertArrayEquals(big.readBytes(), fetch(bigUrl))
        // More than two reports for two parts, ending at the full length, so progress is reported
        // within parts and not only once per part.
        assertTrue(sent.size > 2 && sent.last() == big.length())
    }

    @Test fun smallUploadSendsTheIdentityItIsGiven() {
        val seen = LinkedBlockingQueue<List<String?>>()
        // Loopback server on port 0, so the OS picks a free port. It records the X-Dev-Key and
        // X-Install-Id headers and returns a JSON url so upload completes.
        val rec = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        rec.createContext("/") { ex ->
            seen += listOf(ex.requestHeaders.getFirst("X-Dev-Key"), ex.requestHeaders.getFirst("X-Install-Id"))
            val body = """{"url":"http://127.0.0.1/f"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        rec.start()
        System.setProperty("porstore.backend", "http://127.0.0.1:${rec.address.port}")
        // The third and fourth arguments must arrive as X-Dev-Key and X-Install-Id in that order;
        // stop(0) in finally shuts the server even if upload throws.
        try { submitRepo.upload(source(tmp.newFile("ikon.png").apply { writeBytes(TestApks.png(16)) }), "kunci", "pasang") }
        finally { rec.stop(0) }
        // take() blocks until the server thread has queued the headers, so the assertion cannot
        // run ahead of the request.
        assertEquals(listOf("kunci", "pasang"), seen.take())
    }

    @Test fun acceptedSubmissionGoesLiveOnTheNextCatalogueRead() = runBlocking {
        val out = submit(TestApks.signed(tmp.root, "com.ex.baru"), "com.ex.baru")
        assertTrue(out.accepted)
        assertEquals(mapOf("Berkas terunggah" to "pass", "Tanda tangan" to "pass"), states(out))
        val queued = submitRepo.mine(installId())
        assertTrue(queued.apps.isEmpty())
        // The submission is queued with 0 of 1 checks done and is not yet in apps.
        assertEquals("Sedang diperiksa (0 dari 1 pemeriksaan). Akan terbit sendiri kalau tidak ada masalah.", queued.pending.single().note)
        // This catalogue read is what makes the queued submission live; the next mine() call shows
        // it with status "live" and an empty note.
        assertTrue(StoreRepository(ctx).loadApps().data.any { it.id == out.id && it.packageName == "com.ex.baru" })
        val live = submitRepo.mine(installId())
        assertEquals(listOf(out.id to "live"), live.apps.map { it.id to it.status })
        assertEquals("", live.apps.single().note)
        assertTrue(live.pending.isEmpty())
    }

    @Test fun unsignedSubmissionIsHeldWithItsReason() = runBlocking {
        val out = submit(TestApks.build(tmp.root, "com.ex.polos"), "com.ex.polos")
        assertFalse(out.accepted)
        assertEquals("fail", states(out)["Tanda tangan"])
        // A held submission's pending note embeds the outcome message, and the package stays out
        // of the catalogue.
        assertEquals("Sedang ditinjau lebih lanjut: ${out.message}", submitRepo.mine(installId()).pending.single().note)
        assertTrue(StoreRepository(ctx).loadApps().data.none { it.packageName == "com.ex.polos" })
    }

    @Test fun bundleSignedTheJarWayIsAcceptedAndAnUnsignedOneHeld() = runBlocking {
        fun send(f: File) = submit(f, "com.ex.bundel", fileType = "aab")
        assertEquals("fail", states(send(TestApks.bundle(tmp.root, signed = false)))["Tanda tangan"])
        val ok = send(TestApks.bundle(tmp.root))
        assertTrue(ok.message, ok.accepted)
        val repo = StoreRepository(ctx)
        assertEquals("aab", repo.loadApps().data.single { it.id == ok.id }.fileType)
        // Both sides are normalized before comparing, so formatting differences between the
        // server's stored fingerprint and DevSigner's do not matter.
        assertEquals(CertVerifier.normalize(DevSigner.certSha256()), repo.registeredCert("com.ex.bundel")?.let(CertVerifier::normalize))
    }

    @Test fun updateNeedsAHigherVersionAndTheSameCertificate() = runBlocking {
        val id = publish("com.ex.upd")
        val again = submit(TestApks.signed(tmp.root, "com.ex.upd"), "com.ex.upd")
        // Resubmitting the same version fails "Kode versi" but passes "Sertifikat sama".
        assertEquals("fail" to "pass", states(again).let { it["Kode versi"] to it["Sertifikat sama"] })
        // Version 2 signed with another key passes the version check but fails the certificate
        // check.
        val stranger = submit(signedWithOtherKey(TestApks.build(tmp.root, "com.ex.upd", 2)), "com.ex.upd", 2)
        assertEquals("pass" to "fail", states(stranger).let { it["Kode versi"] to it["Sertifikat sama"] })
        assertFalse(again.accepted || stranger.accepted)
        val ok = submit(TestApks.signed(tmp.root, "com.ex.upd", 2), "com.ex.upd", 2)
        assertTrue(ok.accepted)
        // An accepted update keeps the original app id, and the catalogue then reports versionCode
        // 2.
        assertEquals(id, ok.id)
        assertEquals(2L, StoreRepository(ctx).loadApps().data.single { it.id == id }.versionCode)
    }

    @Test fun badDataIsRejectedWithTheServersReason() {
        val url = submitRepo.upload(source(TestApks.signed(tmp.root, "com.ex.x")))
        // Passes the same key as developer key and install id and returns the IOException message
        // the server sent.
        fun reject(p: SubmitRepository.Payload, key: String? = installId()) =
            assertThrows(IOException::class.java) { submitRepo.submit(p, key, key) }.message
        assertEquals("Nama aplikasi wajib diisi.", reject(payload("com.ex.x", url, name = " ")))
        assertEquals("Nama paket tidak sah.", reject(payload("tanpa_titik", url)))
        assertEquals("Kunci pengembang tidak ada.", reject(payload("com.ex.x", url), null))
        publish("com.ex.milik")
        // Another install's key, "id" plus 24 o's, cannot submit a package this install already
        // published.
        assertEquals("Paket ini milik pengembang lain.", reject(payload("com.ex.milik", url), "id" + "o".repeat(24)))
        assertEquals("Kunci pengembang kosong.", assertThrows(IOException::class.java) { submitRepo.mine("") }.message)
    }
}
