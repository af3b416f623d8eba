/*
 * Renders the account tab as one scrolling list: a profile card, an entry to the user's installed
 * catalog apps with their update count, submit, premium and device ID entries, and a version footer.
 * All data comes from StoreViewModel flows (settings, apps, installed), collected with lifecycle
 * awareness, so the screen recomposes whenever the view model publishes new values. The installed
 * map is refreshed once each time the screen enters composition. Profile editing is a local flag
 * that shows a dialog; the dialog writes name and photo back through the view model, and the
 * updated settings flow back into both the card and the dialog. Navigation is left to the caller's
 * callbacks.
 */
package com.game.play.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.game.play.data.AppSettings
import com.game.play.domain.model.hasUpdate

@Composable
fun AccountScreen(
    vm: StoreViewModel,
    onSubmit: () -> Unit,
    onSettings: () -> Unit,
    onPremium: () -> Unit,
    onMyApps: () -> Unit = {},
    onOpenDeviceId: () -> Unit = {}
) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    val apps by vm.apps.collectAsStateWithLifecycle()
    val installed by vm.installed.collectAsStateWithLifecycle()
    // Keeps only catalog apps whose package name is non-null and appears as a key in the installed
    // map. For example, apps A (package "a"), B (no package) and C (package "c") with installed
    // keys {"a", "x"} give mine = [A].
    val mine = apps.filter { it.packageName != null && installed.containsKey(it.packageName) }
    // Counts the apps in mine for which hasUpdate reports a newer version than the installed
    // entry. Apps only reach mine when their packageName was non-null during the filter, so the
    // empty-string fallback only satisfies the nullable type.
    val updates = mine.count { it.hasUpdate(installed[it.packageName ?: ""]) }
    // Refresh installed versions whenever the account tab is opened
    LaunchedEffect(Unit) { vm.refreshInstalled() }
    // Plain remember, so the flag survives recomposition but resets to false if the composition is
    // recreated, for example after a configuration change.
    var editing by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Akun", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Pengaturan") }
            }
        }

        // Profile card = edit target
        item {
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(settings, 76.dp)
                    Column(modifier = Modifier
                        .weight(1f)
                        .padding(start = 14.dp)) {
                        Text(settings.displayName, color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Values of zero or below display as 1: a userNumber of 0 shows "Pengguna
                        // #1", while 42 shows "Pengguna #42".
                        Text("Pengguna #${settings.userNumber.coerceAtLeast(1)}",
                            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = .8f),
                            style = MaterialTheme.typography.bodySmall)
                        // Only flips the local flag; the dialog itself is composed after the list,
                        // at the end of this function.
                        PorTextButton(onClick = { editing = true },
                            contentPadding = PaddingValues(0.dp)) {
                            PorIcon("edit", 14.dp, color = MaterialTheme.colorScheme.onPrimary)
                            Spacer(Modifier.width(4.dp))
                            Text("Edit profil", color = MaterialTheme.colorScheme.onPrimary,
                                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }

        // My Apps entry
        item {
            Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onMyApps),
                shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
                Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Aplikasi Saya", color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Three possible subtitles. With no installed catalog apps it shows the
                        // generic description. With 3 installed and 1 update it shows "3 terpasang
                        // · 1 pembaruan tersedia" in the primary color. With 3 installed and 0
                        // updates it shows "3 terpasang · semua terbaru" in the muted color.
                        Text(if (mine.isEmpty()) "Aplikasi yang Anda unggah, update, dan yang terpasang dari PorStore."
                             else "${mine.size} terpasang" + if (updates > 0) " · $updates pembaruan tersedia" else " · semua terbaru",
                            color = if (updates > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
                }
            }
        }

        // Kirim aplikasi sendiri
        item {
            Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onSubmit),
                shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
                Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Kirim Aplikasi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Unggah APK atau AAB untuk ditinjau", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Icon(PorIcons.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Premium
        item {
            // The whole card is the tap target, and navigation is delegated entirely to onPremium.
            Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onPremium),
                shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
                Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    PorIcon("workspacePremium", 26.dp, color = MaterialTheme.colorScheme.primary)
                    Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                        Text("PorStore Premium", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Langganan 1 bulan", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Icon(PorIcons.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Device ID
        item {
            // Like the premium card, the tap is passed straight to onOpenDeviceId; the screen
            // keeps no state for it.
            Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenDeviceId),
                shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
                Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    PorIcon("key", 26.dp, color = MaterialTheme.colorScheme.primary)
                    Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                        Text("Device ID", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Lihat ID perangkat Anda", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Icon(PorIcons.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // About
        item { Text("📱 PorStore · Versi 1.1.0", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()) }
    }

    // AlertDialog opens in its own window, so composing it after the LazyColumn does not affect
    // the list layout. Any dismissal sets editing to false, which removes the dialog and its
    // remembered state.
    if (editing) EditProfileDialog(vm, settings, onDismiss = { editing = false })
}

@Composable
private fun EditProfileDialog(vm: StoreViewModel, settings: AppSettings, onDismiss: () -> Unit) {
    // Seeded once from userName when the dialog enters composition. Later settings emissions do
    // not overwrite what the user is typing, and reopening the dialog seeds it again from the
    // current value.
    var name by remember { mutableStateOf(settings.userName) }
    // The photo picker returns null when the user cancels, and that result is ignored. A picked
    // image is applied through setPhoto right away, so it takes effect even if the dialog is later
    // closed with Batal.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.setPhoto(uri)
    }
    // Simpan passes the typed name to setName and then dismisses. Batal and tapping outside only
    // dismiss, so the name edit is discarded while any photo change already made is kept.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PorTextButton(onClick = { vm.setName(name); onDismiss() }) { Text("Simpan") }
        },
        dismissButton = { PorTextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text("Edit profil") },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Uses the settings passed in from AccountScreen, which recomposes from the flow,
                // so a newly picked or cleared photo shows here without reopening the dialog.
                Avatar(settings, 88.dp)
                Row(horizontalArrangement = Arrangement.Center) {
                    PorTextButton(onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Text("Ganti foto") }
                    // The remove option appears only while a non-blank photo path is stored, and
                    // clearPhoto acts immediately rather than on Simpan.
                    if (settings.photoPath.isNotBlank()) {
                        PorTextButton(onClick = { vm.clearPhoto() }) { Text("Hapus foto") }
                    }
                }
                // The length check rejects a whole change rather than trimming it. Typing a 25th
                // character does nothing, and pasting text that would reach 30 characters leaves
                // the field exactly as it was.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 24) name = it },
                    label = { Text("Nama") },
                    placeholder = { Text(settings.defaultName) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Together with the placeholder, this line tells the user that an empty field
                // stands for defaultName.
                Text("Kosongkan untuk memakai ${settings.defaultName}.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
    )
}
