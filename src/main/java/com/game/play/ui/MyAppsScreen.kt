/*
 * Shows "Aplikasi Saya" as one scrolling list: the catalogue apps installed on this device with
 * their install, update and open actions (the same InstallActions the store rows use), then this
 * device's own uploads fetched with loadMineResult under the install id, the live ones first and
 * the queued ones after, each with its review note. Tapping a live upload hands it to onUpdate,
 * which opens the submit form in update mode. A failed load shows its reason and a retry.
 */
package com.game.play.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.game.play.data.SubmitRepository
import com.game.play.data.install.Net
import com.game.play.domain.model.DlState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MyAppsScreen(vm: StoreViewModel, onBack: () -> Unit, onUpdate: (SubmitRepository.MyUpload) -> Unit) {
    val apps by vm.apps.collectAsStateWithLifecycle()
    val installed by vm.installed.collectAsStateWithLifecycle()
    val downloads by vm.downloads.collectAsStateWithLifecycle()
    // Sama seperti AccountScreen: aplikasi katalog yang paketnya terpasang.
    val mine = apps.filter { it.packageName != null && installed.containsKey(it.packageName) }
    var uploads by remember { mutableStateOf<SubmitRepository.MineResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each bump of attempt reloads the uploads.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { vm.refreshInstalled() }
    LaunchedEffect(attempt) {
        error = null
        try {
            val id = vm.settingsStore.installId()
            uploads = withContext(Dispatchers.IO) { vm.loadMineResult(id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = Net.describe(e, "Daftar aplikasi Anda belum bisa dimuat.")
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackButton(onBack)
                Text("Aplikasi Saya", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        }

        item { MyAppsSection("Terpasang dari PorStore") }
        if (mine.isEmpty()) item { MyAppsNote("Belum ada aplikasi PorStore yang terpasang.") }
        items(mine, key = { "i-" + it.id }) { app ->
            val dl = downloads[app.id] ?: DlState()
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surface, border = cardBorder()) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(app.iconUrl, app.name, 48.dp)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(app.name, fontWeight = FontWeight.Bold)
                            MyAppsNote("Terpasang ${installed[app.packageName]?.versionName.orEmpty()} · terbaru ${app.versionName}")
                        }
                        InstallActions(
                            app = app, installed = installed[app.packageName], dl = dl,
                            onInstall = { vm.download(app) }, onOpen = { vm.open(app) },
                            onCancel = { vm.cancelDownload(app) },
                            canInstall = app.fileType != "aab", compact = true,
                        )
                    }
                    dl.message?.let { MyAppsNote(it) }
                }
            }
        }

        item { MyAppsSection("Unggahan saya") }
        val result = uploads
        when {
            error != null -> item {
                Column {
                    MyAppsNote(error.orEmpty())
                    PorTextButton(onClick = { attempt++ }) { Text("Coba lagi") }
                }
            }
            result == null -> item { CircularProgressIndicator() }
            result.apps.isEmpty() && result.pending.isEmpty() -> item { MyAppsNote("Belum ada aplikasi yang Anda kirim dari perangkat ini.") }
        }
        // Hanya aplikasi yang sudah tayang bisa diupdate (verifikasi pemilik membaca daftar ini).
        items(result?.apps.orEmpty(), key = { "a-" + it.id }) { UploadCard(it, "Tayang · ketuk untuk kirim update") { onUpdate(it) } }
        items(result?.pending.orEmpty(), key = { "p-" + it.id }) { UploadCard(it, "Menunggu tinjauan", null) }
    }
}

@Composable
private fun UploadCard(app: SubmitRepository.MyUpload, status: String, onClick: (() -> Unit)?) {
    Surface(
        modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface, border = cardBorder(),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(app.iconUrl, app.name, 48.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(app.name, fontWeight = FontWeight.Bold)
                MyAppsNote("${app.packageName} · ${app.versionName}")
                Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                if (app.note.isNotBlank()) MyAppsNote(app.note)
            }
            if (onClick != null) Icon(PorIcons.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun MyAppsSection(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
private fun MyAppsNote(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
