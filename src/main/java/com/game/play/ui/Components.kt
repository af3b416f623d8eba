/*
 * Shared Compose pieces for app listings: an app icon, a profile avatar, and the group of install,
 * open and uninstall actions for one app. InstallActions picks a single state from canInstall,
 * dl.busy, installed and hasUpdate, then draws it through a local Content composable placed in a
 * Column or a Row depending on compact. While a job is busy, ProgressInstallButton draws a pill
 * whose filled width follows dl.progress and shows a phase label, with a cancel control only while
 * downloading. These composables keep no state of their own; every action is passed back to the
 * caller through its callback.
 */
package com.game.play.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.game.play.data.AppSettings
import com.game.play.domain.model.AppInfo
import com.game.play.domain.model.DlState
import com.game.play.domain.model.InstalledInfo
import com.game.play.domain.model.Phase
import com.game.play.domain.model.hasUpdate
import java.io.File

// === Aksen & kartu ===
val Amber = Color(0xFFCC9A42)
val Green = Color(0xFF3F9D74)
val Red = Color(0xFFC2493F)

/** Garis tepi 1-dp memakai warna outline tema. */
@Composable
fun cardBorder(): BorderStroke =
    BorderStroke(1.dp, MaterialTheme.colorScheme.outline)

/** Ikon aplikasi: gambar dari [url], atau fallback ke inisial nama. */
@Composable
fun AppIcon(url: String?, name: String, size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is 30% of size, so a 48dp icon gets 14.4dp corners.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // A null, empty or whitespace-only URL falls back to the first character of name in upper
        // case; an empty name shows empty text.
        if (url.isNullOrBlank()) {
            Text(
                name.take(1).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        } else {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
fun Avatar(settings: AppSettings, size: Dp) {
    // A blank photoPath never builds a File. A path to a deleted file is caught by exists() below
    // and falls back to the person icon.
    val photoFile = settings.photoPath.takeIf { it.isNotBlank() }?.let { File(it) }
    Box(
        Modifier.size(size).clip(RoundedCornerShape(18.dp)).background(Amber),
        contentAlignment = Alignment.Center,
    ) {
        if (photoFile != null && photoFile.exists()) {
            AsyncImage(model = photoFile, contentDescription = "Foto profil",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Outlined.Person, null, Modifier.size(size * 0.55f), tint = Color(0xFF17324D))
        }
    }
}

/**
 * Tombol aksi untuk satu aplikasi: Install/Update saat belum terpasang atau ada pembaruan,
 * tombol progres saat unduhan/instalasi berjalan, serta "Buka" dan uninstall bila sudah terpasang.
 * Mode kompak menyusun tombol dalam kolom rata kanan dan menyembunyikan uninstall.
 */
@Composable
fun InstallActions(
    app: AppInfo,
    installed: InstalledInfo?,
    dl: DlState,
    onInstall: () -> Unit,
    onOpen: () -> Unit,
    onUninstall: () -> Unit = {},
    onCancel: () -> Unit = {},
    canInstall: Boolean = true,
    compact: Boolean = false,
) {
    // padding lebih rapat pada mode kompak
    val pad = if (compact) PaddingValues(horizontal = 14.dp, vertical = 4.dp)
              else ButtonDefaults.ContentPadding

    // A local composable, so the same branch logic emits its children into whichever Column or Row
    // is chosen at the end.
    @Composable
    fun Content() {
        val hasUpdate = app.hasUpdate(installed)
        val ready = dl.phase == Phase.READY
        // Branch order matters: the AAB notice overrides everything, even a running download, and
        // a busy download hides the Install and Open buttons before installed is checked.
        when {
            // file AAB tidak bisa dipasang langsung
            // In compact mode the note keeps to about the buttons' width, so the name beside it
            // keeps its room.
            !canInstall ->
                Text("File AAB tidak bisa dipasang langsung. Pengembang perlu menyediakan APK.",
                    modifier = if (compact) Modifier.widthIn(max = 140.dp) else Modifier,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)

            dl.busy -> ProgressInstallButton(dl, compact, onCancel)

            installed == null -> PorButton(onClick = onInstall, contentPadding = pad) {
                // A READY phase only changes the label; the click still goes to onInstall.
                Text(if (ready) "Install sekarang" else "Install")
            }

            else -> {
                // The Update button appears only when hasUpdate is true; Open is always shown for
                // an installed app.
                if (hasUpdate) PorButton(onClick = onInstall, contentPadding = pad) {
                    Text(if (ready) "Install sekarang" else "Update")
                }
                PorOutlinedButton(onClick = onOpen, contentPadding = pad) { Text("Buka") }
                // Compact mode never shows uninstall, so onUninstall is unused there.
                if (!compact) {
                    PorTextButton(onClick = onUninstall, contentPadding = pad) { Text("Hapus") }
                }
            }
        }
    }

    // Compact mode stacks the buttons right-aligned with 6dp gaps; otherwise they sit in a row
    // with 10dp gaps.
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.End) { Content() }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) { Content() }
    }
}

/** Tombol progres: lebar = progres, persentase+status di teks. */
@Composable
private fun ProgressInstallButton(dl: DlState, compact: Boolean, onCancel: () -> Unit) {
    // Clamping keeps an out-of-range progress from overfilling or underfilling the bar. toInt
    // truncates, so 0.437 gives 43 and 0.999 gives 99.
    val frac = dl.progress.coerceIn(0f, 1f)
    val pct = (frac * 100).toInt().coerceIn(0, 100)
    // INSTALLING and PERMISSION show text whatever the progress. Other phases show the percentage,
    // or the waiting text while pct is 0; for example 0.004 becomes 0 and shows "Menunggu…".
    val label = when (dl.phase) {
        Phase.INSTALLING -> "Memasang…"
        Phase.PERMISSION -> "Menunggu izin…"
        else             -> if (pct <= 0) "Menunggu…" else "$pct%"
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A fixed-width track keeps the label still as the fill grows. RoundedCornerShape(50)
        // means 50 percent, a fully rounded pill.
        Box(
            Modifier
                .width(if (compact) 104.dp else 170.dp)
                .height(if (compact) 34.dp else 44.dp)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // isian: lebar terisi mengikuti progres
            Box(
                Modifier.fillMaxHeight().fillMaxWidth(frac).align(Alignment.CenterStart)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)),
            )
            // The label is drawn after the fill box, so it sits on top of it, centered by
            // contentAlignment.
            Text(label, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge)
        }
        // Only DOWNLOADING offers a cancel; the installing and permission phases show no way to
        // stop.
        if (dl.phase == Phase.DOWNLOADING) {
            IconButton(onClick = onCancel, modifier = Modifier.size(36.dp)) {
                Text("✕", color = Red, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
