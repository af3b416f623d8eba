/*
 * The settings screen: switches for dark mode, update notifications and downloads over Wi-Fi only,
 * each written to the settings store at once (the settings flow then redraws them), and entries
 * that open the two legal documents through onLegal ("terms" or "privacy"). Turning notifications
 * on or off also schedules or cancels the periodic update check; turning them on asks for the
 * notifications permission on Android 13 and later.
 */
package com.game.play.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.game.play.notify.UpdateScheduler
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(vm: StoreViewModel, onBack: () -> Unit, onLegal: (String) -> Unit) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    val store = vm.settingsStore
    // Belum dipilih = ikut sistem.
    val dark = settings.darkMode ?: isSystemInDarkTheme()
    // Android 13+ tidak menampilkan notifikasi sebelum izinnya diberikan.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackButton(onBack)
                Text("Pengaturan", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground)
            }
        }
        item {
            SwitchCard("Mode gelap", "Tampilan gelap untuk seluruh aplikasi.", dark) {
                vm.viewModelScope.launch { store.setDark(it) }
            }
        }
        item {
            SwitchCard("Notifikasi", "Kabari saat ada pembaruan aplikasi yang terpasang.", settings.notifications) {
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                vm.viewModelScope.launch { store.setNotifications(it); UpdateScheduler.apply(vm.ctx, it) }
            }
        }
        item {
            SwitchCard("Unduh lewat Wi-Fi saja", "Unduhan tidak memakai data seluler.", settings.wifiOnly) {
                vm.viewModelScope.launch { store.setWifiOnly(it) }
            }
        }
        item { LinkCard("Ketentuan Layanan") { onLegal("terms") } }
        item { LinkCard("Kebijakan Privasi") { onLegal("privacy") } }
    }
}

@Composable
private fun SwitchCard(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(24.dp), MaterialTheme.colorScheme.surface) {
        // Seluruh baris bisa diketuk.
        Row(Modifier.toggleable(checked, onValueChange = onChange).padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Switch(checked, null)
        }
    }
}

@Composable
private fun LinkCard(title: String, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(24.dp), MaterialTheme.colorScheme.surface) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Icon(PorIcons.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
