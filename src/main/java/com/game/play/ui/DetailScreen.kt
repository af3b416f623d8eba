/*
 * Shows one app: its catalogue entry at once, then the detail and reviews that vm.loadDetail
 * fetches, with icon, meta line, install actions, screenshots, description and release notes. Below
 * come the rating form (write, change or delete one's own rating and review), and the reviews with
 * helpful/unhelpful votes, the developer's reply, and a reply form for the app's owner. Votes show
 * at once through vm.updateReview and voteReview rolls them back on failure; the other review
 * actions reload the reviews when the server accepts them, or toast its message. Bagikan sends the
 * app's share link through the system share sheet.
 */
package com.game.play.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.game.play.domain.model.DlState
import com.game.play.domain.model.Review
import com.game.play.domain.model.ShareLink
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun DetailScreen(vm: StoreViewModel, appId: String, onBack: () -> Unit) {
    val apps by vm.apps.collectAsStateWithLifecycle()
    val details by vm.details.collectAsStateWithLifecycle()
    val reviews by vm.reviews.collectAsStateWithLifecycle()
    val installed by vm.installed.collectAsStateWithLifecycle()
    val downloads by vm.downloads.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Detail yang sudah dimuat menang atas entri daftar.
    val app = details[appId] ?: apps.firstOrNull { it.id == appId }
    val info = reviews[appId]
    val mine = info?.reviews?.firstOrNull { it.own }
    val ctx = LocalContext.current
    var loaded by remember(appId) { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Formulir rating, diisi dari ulasan sendiri bila ada.
    var stars by remember(mine?.rating) { mutableIntStateOf(mine?.rating ?: 0) }
    var text by remember(mine?.text) { mutableStateOf(mine?.text ?: "") }
    var replyTo by remember { mutableStateOf<String?>(null) }
    var reply by remember { mutableStateOf("") }
    LaunchedEffect(appId) { vm.loadDetail(appId); loaded = true }

    // Aksi ulasan: null = diterima server (muat ulang), selain itu pesan galat.
    fun send(action: suspend () -> String?) {
        busy = true
        vm.viewModelScope.launch {
            val error = try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Tidak bisa terhubung ke server."
            }
            if (error == null) { replyTo = null; vm.loadDetail(appId) } else vm.toast(error)
            busy = false
        }
    }

    // Suara langsung tampil; voteReview mengembalikannya bila server menolak.
    fun vote(r: Review, up: Boolean) {
        val want = if (up) !r.mine else !r.mineDown
        vm.updateReview(appId, r.id) {
            if (up) it.copy(helpful = it.helpful + (if (want) 1 else -1), mine = want,
                unhelpful = it.unhelpful - (if (want && it.mineDown) 1 else 0), mineDown = it.mineDown && !want)
            else it.copy(unhelpful = it.unhelpful + (if (want) 1 else -1), mineDown = want,
                helpful = it.helpful - (if (want && it.mine) 1 else 0), mine = it.mine && !want)
        }
        vm.viewModelScope.launch { vm.voteReview(appId, r, up, want) }
    }

    val ink = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackButton(onBack)
                Spacer(Modifier.weight(1f))
                if (app != null) PorTextButton(onClick = {
                    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, app.name)
                        .putExtra(Intent.EXTRA_TEXT, ShareLink.urlFor(app.id, app.shareCode, app.packageName))
                    ctx.startActivity(Intent.createChooser(intent, "Bagikan aplikasi"))
                }) { Text("Bagikan") }
            }
        }
        if (app == null) {
            item {
                if (loaded) Text("Aplikasi tidak ditemukan.", color = muted)
                else CircularProgressIndicator(Modifier.padding(16.dp))
            }
            return@LazyColumn
        }

        // Ikon, nama, meta dan tombol pasang.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(app.iconUrl, app.name, 72.dp)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text(app.name, color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        if (app.developer.isNotBlank()) Text(app.developer, color = MaterialTheme.colorScheme.primary)
                    }
                }
                val meta = listOfNotNull(
                    if (app.rating > 0) "★ " + String.format(Locale.US, "%.1f", app.rating) + " (${app.ratingCount})" else null,
                    app.sizeLabel.takeIf { it.isNotBlank() },
                    app.versionName.takeIf { it.isNotBlank() }?.let { "v$it" },
                    app.category.takeIf { it.isNotBlank() },
                    if (app.downloads > 0) "${app.downloads} unduhan" else null,
                ).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, color = muted, style = MaterialTheme.typography.bodySmall)
                val dl = downloads[app.id] ?: DlState()
                InstallActions(
                    app = app, installed = installed[app.packageName ?: ""], dl = dl,
                    onInstall = { vm.download(app) }, onOpen = { vm.open(app) },
                    onUninstall = { vm.uninstall(app) }, onCancel = { vm.cancelDownload(app) },
                    canInstall = app.fileType != "aab",
                )
                dl.message?.let { Text(it, color = muted, style = MaterialTheme.typography.bodySmall) }
            }
        }
        if (app.screenshots.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(app.screenshots) { url ->
                    AsyncImage(
                        model = url, contentDescription = "Tangkapan layar",
                        modifier = Modifier.height(220.dp).width(124.dp).clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        if (app.description.isNotBlank()) item { Section("Tentang aplikasi", app.description) }
        if (app.releaseNotes.isNotBlank()) item { Section("Yang baru", app.releaseNotes) }

        // --- Rating & ulasan ---
        item {
            Column {
                Text("Rating & ulasan", color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                if (info != null) Text(
                    if (info.count == 0) "Belum ada rating."
                    else "★ " + String.format(Locale.US, "%.1f", info.average) + " · ${info.count} rating",
                    color = muted,
                )
                else if (loaded) Text("Ulasan belum bisa dimuat.", color = muted)
            }
        }
        item {
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surface, border = cardBorder()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (mine == null) "Beri rating" else "Ulasan Anda", fontWeight = FontWeight.Bold)
                    Row {
                        (1..5).forEach { n ->
                            Text(if (n <= stars) "★" else "☆", Modifier.clickable { stars = n }.padding(end = 6.dp),
                                color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Ulasan (opsional)") })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PorButton(onClick = {
                            send { vm.repo.postRating(appId, stars, text, settings.displayName, vm.avatarBase64()) }
                        }, enabled = stars > 0 && !busy) { Text(if (mine == null) "Kirim" else "Perbarui") }
                        if (mine != null) PorTextButton(onClick = { send { vm.repo.deleteRating(appId) } }, enabled = !busy) {
                            Text("Hapus ulasan")
                        }
                    }
                }
            }
        }
        items(info?.reviews.orEmpty()) { r ->
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surface, border = cardBorder()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(r.avatarUrl, r.author, 32.dp)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(r.author + (if (r.byDeveloper) " · Pengembang" else "") + (if (r.own) " (Anda)" else ""),
                                fontWeight = FontWeight.Bold)
                            Text("★".repeat(r.rating) + " · " + r.createdAt.take(10), color = muted,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (r.text.isNotBlank()) Text(r.text)
                    Row {
                        PorTextButton(onClick = { vote(r, true) }) {
                            Text("👍 Membantu (${r.helpful})", fontWeight = if (r.mine) FontWeight.Bold else FontWeight.Normal)
                        }
                        PorTextButton(onClick = { vote(r, false) }) {
                            Text("👎 Tidak membantu (${r.unhelpful})", fontWeight = if (r.mineDown) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                    if (r.replyText.isNotBlank()) Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), MaterialTheme.colorScheme.surfaceVariant) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Balasan pengembang", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                            Text(r.replyText)
                        }
                    }
                    // Hanya pemilik aplikasi yang bisa membalas.
                    if (info?.owner == true) {
                        if (replyTo == r.id) {
                            OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = { Text("Balasan") })
                            PorButton(onClick = { send { vm.repo.replyReview(appId, r.id, reply) } }, enabled = !busy) {
                                Text("Kirim balasan")
                            }
                        } else PorTextButton(onClick = { replyTo = r.id; reply = r.replyText }) {
                            Text(if (r.replyText.isBlank()) "Balas" else "Ubah balasan")
                        }
                    }
                }
            }
        }
    }
}

/** Judul kecil dengan teks di bawahnya. */
@Composable
private fun Section(title: String, body: String) {
    Column {
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
