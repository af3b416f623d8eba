/*
 * Shows the store's app list in one of three modes chosen by flags: general browsing, games only,
 * or search only. The screen collects the catalog, loading, offline, error, installed and download
 * state from the view model. It keeps the query, tab and category in saveable state, and derives
 * categories, a popular strip, a featured app and the filtered list with remember keyed on those
 * inputs. A LazyColumn then lays out a header, the search field, filter controls, highlight cards,
 * empty-state messages and one AppRow per filtered app. Row actions go back to the view model, and
 * taps go to onDetail. CategorySheet floats above the list while showCategories is true and writes
 * the chosen category back into the same state.
 */
package com.game.play.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.game.play.domain.model.AppInfo
import com.game.play.domain.model.DlState
import com.game.play.domain.model.InstalledInfo
import java.util.Locale

/**
 * Daftar aplikasi: cari, filter tab/kategori, dan pull-to-refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppsScreen(
    vm: StoreViewModel,
    onDetail: (String) -> Unit,
    onSettings: () -> Unit,
    onSearch: () -> Unit,
    gamesOnly: Boolean = false,
    searchOnly: Boolean = false,
    onBack: () -> Unit = {},
) {
    // Each flow is collected only while the lifecycle is at least STARTED. The screen recomposes
    // with the latest catalog, loading flag, offline flag, error text, the installed map keyed by
    // package name and the downloads map keyed by app id.
    val items by vm.apps.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val offline by vm.offline.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val installed by vm.installed.collectAsStateWithLifecycle()
    val downloads by vm.downloads.collectAsStateWithLifecycle()
    // Query, tab and category survive configuration changes and process recreation through
    // rememberSaveable; an empty query or an empty category means no restriction.
    var q by rememberSaveable { mutableStateOf("") }
    var tab by rememberSaveable { mutableStateOf("Semua") }  // Semua | Game | Aplikasi
    var category by rememberSaveable { mutableStateOf("") }
    // Uses plain remember, so an open category sheet does not reopen after the activity is
    // recreated.
    var showCategories by remember { mutableStateOf(false) }

    // Kategori unik (urut abjad) dari seluruh katalog, untuk pilih satu-satu.
    val categories = remember(items) {
        // Blank categories are dropped, and case is ignored only for ordering, so "games" and
        // "Games" stay separate entries; for example ["Tools", "", "arcade", "Tools"] becomes
        // ["arcade", "Tools"].
        items.map { it.category }.filter { it.isNotBlank() }
            .distinct().sortedBy { it.lowercase() }
    }
    // An app counts as a game when its category or name contains "game" in any case, for example
    // category "Arcade Games" or name "Endgame Timer". The lambda is remembered once, so the
    // derived lists below reuse one instance.
    val isGame = remember { { a: AppInfo -> a.category.contains("game", true) || a.name.contains("game", true) } }
    // Populer: game paling banyak diunduh (downloads desc), 4 teratas.
    val popular = remember(items, gamesOnly) {
        // Outside games-only mode this list is empty, so the popular card never shows. Otherwise,
        // for games with 3000, 1200, 500, 90 and 40 downloads, the first four are kept in that
        // order.
        if (!gamesOnly) emptyList()
        else items.filter(isGame).sortedByDescending { it.downloads }.take(4)
    }

    // Recomputed only when one of its keys changes; an app is listed only if all four conditions
    // hold.
    val filtered = remember(items, q, tab, category, gamesOnly) {
        items.filter { a ->
            val tabOk = when (tab) { "Semua" -> true; "Game" -> isGame(a); "Aplikasi" -> !isGame(a); else -> false }
            // The category is compared exactly, so it must be one of the strings collected in
            // categories.
            val catOk = category.isBlank() || a.category == category
            // Repeats the game test so that games-only mode lists only games, whatever the tab
            // holds; any tab value other than the three names rejects every app.
            val segOk = !gamesOnly || (a.category.contains("game", true) || a.name.contains("game", true))
            // String.contains with an empty query is true, so a blank q lets every app through.
            // Otherwise the name or developer must contain q, ignoring case; for example q "sof"
            // matches developer "SoftWorks".
            val qOk = a.name.contains(q, true) || a.developer.contains(q, true)
            tabOk && catOk && segOk && qOk
        }
    }
    // Picks the highest rating in the whole catalog, ignoring the filters. On a tie the first such
    // app wins, and an empty catalog gives null, which hides the featured card.
    val featured = remember(items) { items.maxByOrNull { it.rating } }

    // Attached to the search field below; focus is requested through it only in search-only mode.
    val fr = remember { FocusRequester() }
    // Sheet pemilih kategori.
    if (showCategories) {
        // Drawn while showCategories is true. Choosing an entry stores it as the category and
        // closes the sheet; dismissing closes it and leaves the category unchanged.
        CategorySheet(
            categories,
            category,
            onSelect = { category = it; showCategories = false },
            onDismiss = { showCategories = false },
        )
    }
    // The refresh indicator follows the view model's loading flag rather than local state, so it
    // stays visible until loading turns false.
    PullToRefreshBox(modifier = Modifier.fillMaxSize(), isRefreshing = loading, onRefresh = { vm.refresh() }) {
        // Runs when searchOnly changes. runCatching absorbs an exception from requestFocus, such
        // as the one thrown when the requester is not yet attached to the field.
        LaunchedEffect(searchOnly) {
            if (searchOnly) runCatching { fr.requestFocus() }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {

            // The header shows a back button only in search mode, followed by a title chosen by
            // mode; search mode takes precedence over games-only.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (searchOnly) BackButton(onBack)
                    Text(
                        if (searchOnly) "Pencarian" else if (gamesOnly) "Games" else "Jelajahi",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    if (!searchOnly) IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Pengaturan") }
                }
            }
            // With an empty catalog the message card further down already reports the state, so
            // the banner appears only when there are items on screen.
            if (offline && items.isNotEmpty()) {
                item { OfflineBanner() }
            }
            // --- Kartu pencarian ---
            item {
                // The field and its overlay share this Box so the overlay can cover exactly the
                // field's bounds.
                Box {
                    // Outside search mode the field is read-only and onValueChange ignores input,
                    // so q only changes on the search screen.
                    OutlinedTextField(
                        value = q,
                        onValueChange = { if (searchOnly) q = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(fr),
                        singleLine = true,
                        enabled = true,
                        readOnly = !searchOnly,
                        placeholder = { Text(if (searchOnly) "Cari aplikasi atau game" else "Cari aplikasi dan game") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        shape = RoundedCornerShape(30.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                        ),
                    )
                    // Drawn after the field, so it sits on top and receives the taps.
                    // matchParentSize sizes it to the field without changing the Box's own
                    // measured size.
                    if (!searchOnly) {
                        // Seluruh kartu bisa ditekan → buka halaman pencarian.
                        Box(Modifier.matchParentSize().clickable { onSearch() })
                    }
                }
            }
            // Chip tipe (semua/game/aplikasi) — bukan di Games atau pencarian.
            if (!searchOnly && !gamesOnly && items.isNotEmpty()) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching tab also clears the category. The category picker is shown
                        // only on the Semua tab, so a leftover choice would otherwise keep
                        // filtering without being visible.
                        listOf("Semua", "Game", "Aplikasi").forEach { t ->
                            FilterChip(
                                selected = tab == t,
                                onClick = { tab = t; category = "" },
                                label = { Text(t) },
                                shape = RoundedCornerShape(12.dp),
                            )
                        }
                    }
                }
                // Tombol pemilih kategori (satu-satu) — di tab Semua.
                if (tab == "Semua" && categories.isNotEmpty()) {
                    item {
                        // Opens the category sheet; the label reads "Semua" while no category is
                        // set.
                        PorOutlinedButton(onClick = { showCategories = true }) {
                            Text("Kategori: " + (if (category.isBlank()) "Semua" else category) + "  ▾")
                        }
                    }
                }
            }

            // --- Kartu aplikasi pilihan hari ini ---
            if (!searchOnly && !gamesOnly && featured != null && q.isBlank() && tab == "Semua" && category.isBlank()) {
                // Shown only on the unfiltered browse view, meaning no query, the Semua tab and no
                // category, so it never sits beside an active filter.
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(28.dp))
                            .background(MaterialTheme.colorScheme.primary)
                            .padding(22.dp),
                    ) {
                        Text("PILIHAN HARI INI", style = MaterialTheme.typography.labelMedium, color = Color.White)
                        Spacer(Modifier.height(6.dp))
                        Text(featured.name, style = MaterialTheme.typography.headlineSmall, color = Color.White, fontWeight = FontWeight.Bold)
                        if (featured.developer.isNotBlank())
                            Text(featured.developer, color = Color.White.copy(alpha = .85f))
                        Spacer(Modifier.height(12.dp))
                        // Opens the featured app's detail by id; the button colors are fixed
                        // values, not theme colors.
                        PorButton(onClick = { onDetail(featured.id) }, colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White, contentColor = Color(0xFF2F6BFF))) { Text("Lihat") }
                    }
                }
            }

            // --- Populer (tab Games) ---
            if (gamesOnly && popular.isNotEmpty() && q.isBlank()) {
                // Popular card for games-only mode, shown only while the query is blank.
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(28.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(18.dp),
                    ) {
                        Text("Populer", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onBackground)
                        Text("Game paling banyak diunduh", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(14.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Each of the up to four games gets an equal weight share of the row,
                            // and tapping one opens its detail.
                            popular.forEach { g ->
                                Column(
                                    modifier = Modifier.weight(1f).clickable { onDetail(g.id) },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    AppIcon(g.iconUrl, g.name, 56.dp)
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        g.name,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Section title for the full list; search mode has none.
            if (!searchOnly) item {
                Text(
                    if (gamesOnly) "Semua games" else "Semua aplikasi",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }

            // Empty states are checked in order. An empty catalog shows a spinner while loading,
            // and otherwise the error text or a default message. A non-empty catalog that the
            // filters reduce to nothing gets a message that names the query first, then covers the
            // games-only case.
            if (items.isEmpty()) {
                item {
                    if (loading) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                    else MessageCard(error ?: "Belum ada aplikasi yang tersedia.")
                }
            } else if (filtered.isEmpty()) {
                item {
                    MessageCard(
                        if (q.isNotBlank()) "Tidak ditemukan hasil untuk ‘$q’."
                        else if (gamesOnly) "Belum ada games yang tersedia." else "Tidak ada aplikasi yang cocok."
                    )
                }
            }

            // Adds one row per filtered app. An app with no download entry gets a fresh DlState,
            // and every action is sent to the view model together with the app.
            items(filtered) { app ->
                AppRow(
                    app = app,
                    installedInfo = installed[app.packageName ?: ""],
                    dl = downloads[app.id] ?: DlState(),
                    onClick = { onDetail(app.id) },
                    onInstall = { vm.download(app) },
                    onOpen = { vm.open(app) },
                    onUninstall = { vm.uninstall(app) },
                    onCancel = { vm.cancelDownload(app) },
                )
            }
        }
    }
}

/**
 * A bordered, full-width card used for empty-state and error text.
 */
@Composable
private fun MessageCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = cardBorder(),
    ) {
        Text(
            text,
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows one catalog entry: icon, name, a meta line and install controls, with any download message
 * underneath. Tapping the card anywhere outside the controls calls onClick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppRow(
    app: AppInfo,
    installedInfo: InstalledInfo?,
    dl: DlState,
    onClick: () -> Unit,
    onInstall: () -> Unit,
    onOpen: () -> Unit,
    onUninstall: () -> Unit,
    onCancel: () -> Unit,
) {
    // clip comes before clickable so the touch ripple stays inside the same rounded corners that
    // the Surface shape draws.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = cardBorder(),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(app.iconUrl, app.name, 48.dp)
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp)
                ) {
                    Text(app.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1)
                    // Absent parts are left out before joining. For example, rating 4.0, size "12
                    // MB" and a blank version give "★ 4.0 · 12 MB". Locale.US keeps the decimal
                    // separator a dot whatever the device locale.
                    val meta = listOfNotNull(
                        if (app.rating > 0) "★ " + String.format(Locale.US, "%.1f", app.rating) else null,
                        app.sizeLabel.takeIf { it.isNotBlank() },
                        app.versionName.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    // When no part is present the meta line is omitted rather than drawn empty.
                    if (meta.isNotEmpty())
                        Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                }
                // Berkas .aab tidak dipasang langsung dari daftar.
                InstallActions(
                    app = app, installed = installedInfo, dl = dl,
                    onInstall = onInstall, onOpen = onOpen,
                    onUninstall = onUninstall, onCancel = onCancel,
                    canInstall = app.fileType != "aab", compact = true,
                )
            }
            // If the download state carries a message, it appears under the row.
            dl.message?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Bottom sheet that lists every category, preceded by an entry for all categories.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategorySheet(
    categories: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // verticalScroll keeps the end of a long category list reachable inside the sheet.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Pilih kategori", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface)
            // Entri kosong berarti semua kategori.
            (listOf("") + categories).forEach { c ->
                val isSelected = c == selected
                // The blank entry equals selected when no category is set, so it is highlighted
                // then. Categories never contain a blank string, so the two cannot be confused.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(c) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // The selected entry is also shown in bold, not only tinted.
                    Text(if (c.isBlank()) "Semua kategori" else c,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }
}
