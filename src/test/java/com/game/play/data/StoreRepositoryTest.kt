/*
 * Runs StoreRepository end to end against the test backend. It covers catalogue loading with a
 * fallback to the last good list when serverDown() makes requests fail, merging and caching of
 * details, share-code lookup, ratings with votes, replies and avatars, per-device download
 * counting, the registered certificate, and the download redirect. Apps such as "balap-becak"
 * already exist in the backend's catalogue, while publish() adds apps owned by this install. For
 * the mutating calls, null means success and a string is the server's reason.
 */
package com.game.play.data

import com.game.play.TestApks
import com.game.play.data.api.ApiClient
import com.game.play.data.signing.DevSigner
import com.game.play.data.verifier.CertVerifier
import com.game.play.domain.model.AppInfo
import com.game.play.domain.model.ShareResult
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRepositoryTest : BackendTest() {
    private val repo by lazy { StoreRepository(ctx) }

    /**
     * With no earlier list, a failed load yields an empty list flagged offline. After one good
     * load, a later failure returns that same list with the offline message, and refreshApps
     * returns null.
     */
    @Test fun appListFallsBackToTheLastGoodListWhenTheServerFails() = runBlocking {
        serverDown()
        assertEquals(LoadResult(emptyList<AppInfo>(), true, "Tidak ada koneksi internet."), repo.loadApps())
        // Pointing the porstore.backend property at backend.url lets the next load reach the
        // server again.
        System.setProperty("porstore.backend", backend.url)
        val live = repo.loadApps()
        assertFalse(live.offline)
        assertEquals("Balap Becak", live.data.single { it.id == "balap-becak" }.name)
        serverDown()
        assertEquals(LoadResult(live.data, true, "Tidak ada koneksi internet."), repo.loadApps())
        assertNull(repo.refreshApps())
    }

    /**
     * Worked case: the list entry has releaseNotes "", and the copy passed in has rating 4.5. The
     * merged detail gains the release notes and keeps both the 4.5 and the list entry's share
     * code.
     */
    @Test fun detailIsMergedOverTheListEntryAndCached() = runBlocking {
        val base = repo.loadApps().data.single { it.id == "balap-becak" }
        assertEquals("", base.releaseNotes)
        // The detail has no rating yet, so the list entry's stays.
        val d = repo.loadDetail("balap-becak", base.copy(rating = 4.5))!!
        assertEquals("Lintasan baru: Pasar Malam.", d.releaseNotes)
        assertEquals(4.5, d.rating, 0.0)
        assertEquals(base.shareCode, d.shareCode)
        serverDown()
        // Offline with no base entry, the detail comes from cache with rating 0.0, because the 4.5
        // came only from the base passed earlier.
        assertEquals(d.copy(rating = 0.0), repo.loadDetail("balap-becak", null))
        // An unknown id with no cache and no base yields null.
        assertNull(repo.loadDetail("tidak-ada", null))
    }

    @Test fun shareCodeResolvesToItsApp() = runBlocking {
        val code = repo.loadApps().data.single { it.id == "kalkulator-saku" }.shareCode
        assertEquals("kalkulator-saku", (repo.resolveShare(code) as ShareResult.Found).app.id)
        // A prefixed code is unknown to the server and gives NotFound; only a failed connection
        // gives Error.
        assertEquals(ShareResult.NotFound, repo.resolveShare("bukan$code"))
        serverDown()
        assertEquals(ShareResult.Error("Tidak ada koneksi internet."), repo.resolveShare(code))
    }

    @Test fun ratingIsPostedShownAndDeleted() = runBlocking {
        // Rating 0 is refused with the range message.
        assertEquals("Rating harus 1 sampai 5.", repo.postRating("teka-teki-silang", 0, "Nol"))
        // The text is sent with surrounding spaces and read back trimmed; the avatar is sent as
        // Base64 of TestApks.png(8).
        assertNull(repo.postRating("teka-teki-silang", 4, "  Seru sekali  ", "Budi", java.util.Base64.getEncoder().encodeToString(TestApks.png(8))))
        val info = repo.loadReviews("teka-teki-silang")!!
        assertEquals(4.0, info.average, 0.0)
        assertEquals(1, info.count)
        val r = info.reviews.single()
        assertEquals(listOf("Seru sekali", "Budi", true), listOf(r.text, r.author, r.own))
        // Fetches the avatar URL with the shared ApiClient.http client to show the server stores
        // the uploaded bytes unchanged.
        val avatar = ApiClient.http.newCall(Request.Builder().url(r.avatarUrl).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(TestApks.png(8), avatar)
        // The catalogue rating now equals the single 4-star review.
        assertEquals(4.0, repo.loadApps().data.single { it.id == "teka-teki-silang" }.rating, 0.0)
        assertNull(repo.deleteRating("teka-teki-silang"))
        assertEquals(0, repo.loadReviews("teka-teki-silang")!!.count)
        // A second delete has nothing to remove and returns a message instead of null.
        assertEquals("Belum ada rating untuk dihapus.", repo.deleteRating("teka-teki-silang"))
    }

    /**
     * Helpful and unhelpful votes on one review exclude each other. Switching from helpful to
     * unhelpful moves the counts from 1/0 to 0/1 and flips mine/mineDown, and passing false
     * withdraws the vote.
     */
    @Test fun helpfulAndUnhelpfulVotesExcludeEachOther() = runBlocking {
        repo.postRating("catatan-harian", 5, "Rapi")
        val id = repo.loadReviews("catatan-harian")!!.reviews.single().id
        assertNull(repo.voteHelpful("catatan-harian", id, true))
        repo.loadReviews("catatan-harian")!!.reviews.single().let { assertEquals(listOf(1, 0, true, false), listOf(it.helpful, it.unhelpful, it.mine, it.mineDown)) }
        assertNull(repo.voteUnhelpful("catatan-harian", id, true))
        repo.loadReviews("catatan-harian")!!.reviews.single().let { assertEquals(listOf(0, 1, false, true), listOf(it.helpful, it.unhelpful, it.mine, it.mineDown)) }
        assertNull(repo.voteUnhelpful("catatan-harian", id, false))
        assertEquals(0, repo.loadReviews("catatan-harian")!!.reviews.single().unhelpful)
        assertEquals("Ulasan tidak ditemukan.", repo.voteHelpful("catatan-harian", "x$id", true))
    }

    /**
     * An app published by this install marks it as owner and its own review as byDeveloper, and
     * the reply is stored trimmed. On an app it does not own, the reply is refused.
     */
    @Test fun onlyTheAppsOwnerReplies() = runBlocking {
        val own = publish("com.ex.owned")
        repo.postRating(own, 3, "Kurang level")
        val info = repo.loadReviews(own)!!
        assertTrue(info.owner && info.reviews.single().byDeveloper)
        assertNull(repo.replyReview(own, info.reviews.single().id, " Level baru segera. "))
        assertEquals("Level baru segera.", repo.loadReviews(own)!!.reviews.single().replyText)
        repo.postRating("balap-becak", 2, "Lambat")
        val other = repo.loadReviews("balap-becak")!!
        assertFalse(other.owner)
        assertEquals("Hanya pengembang aplikasi ini yang bisa membalas.", repo.replyReview("balap-becak", other.reviews.single().id, "Hai"))
    }

    @Test fun downloadReportCountsEachDeviceOnce() = runBlocking {
        // The second report from the same install adds nothing, so downloads reads 1 afterwards.
        assertTrue(repo.reportDownload("balap-becak").ok)
        repo.reportDownload("balap-becak")
        assertEquals(1, repo.loadApps().data.single { it.id == "balap-becak" }.downloads)
        // Reporting an unknown app returns HTTP 404 in the result's code.
        assertEquals(404, repo.reportDownload("tidak-ada").code)
    }

    @Test fun registeredCertificateIsTheLiveApksSigner() = runBlocking {
        publish("com.ex.cert")
        // The stored fingerprint for a published package matches the dev signer; an unpublished
        // package gives null.
        assertTrue(CertVerifier.matches(DevSigner.certSha256(), setOf(repo.registeredCert("com.ex.cert")!!)))
        assertNull(repo.registeredCert("com.ex.none"))
    }

    @Test fun downloadLinkRedirectsToTheStoredApk() = runBlocking {
        val apk = TestApks.signed(tmp.root, "com.ex.dl")
        publish("com.ex.dl", apk)
        val app = repo.loadDetail(repo.loadApps().data.single { it.packageName == "com.ex.dl" }.id, null)!!
        // Clearing downloadUrl forces resolveDownloadUrl to ask the server. It still arrives at
        // the detail's URL, and that URL serves the exact APK bytes.
        val url = repo.resolveDownloadUrl(app.copy(downloadUrl = null))!!
        assertEquals(app.downloadUrl, url)
        assertArrayEquals(apk.readBytes(), ApiClient.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() })
        // Without a stored file there is no redirect and nothing to fall back on.
        assertNull(repo.resolveDownloadUrl(repo.loadApps().data.single { it.id == "balap-becak" }))
    }
}
