/*
 * Renders the Premium purchase screen, reading all of its state from the shared view model's ui
 * flow and sending every user action back to it as a call (buy, cancelOrder, claimDevice,
 * clearMessage, refresh). A status card shows one of four states: loading, active, bound to
 * another device, or free. Below it come a device-claim button when needed, a benefit list and any
 * pending message. The bottom area switches between a buy button and a QRIS payment panel
 * depending on whether an order exists. Private helpers format byte sizes, rupiah amounts and the
 * expiry date for display.
 */
package com.game.play.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

/** Format a byte count as "X GB"/"X MB" for the benefit list. */
private fun sizeText(bytes: Long): String =
    if (bytes >= 1_073_741_824L) "${bytes / 1_073_741_824L} GB" else "${bytes / (1024 * 1024)} MB"

/** Rupiah amount with thousands separators. */
private fun rupiah(n: Int): String =
    "Rp" + String.format(java.util.Locale("id", "ID"), "%,d", n)

/**
 * Returns null both when iso is null and when parsing fails, because the catch swallows any
 * exception, so callers simply skip the "valid until" line.
 */
private fun untilLabel(iso: String?): String? = try {
    iso?.let {
        // The timestamp is read as UTC, so the displayed day is the UTC calendar day and not the
        // device's local day.
        val parsed = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(it.take(19))
        // Formats with the Indonesian locale, so month abbreviations come out in Indonesian.
        java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale("id", "ID")).format(parsed!!)
    }
} catch (_: Exception) {
    null
}

/** Buy / renew / view Premium status. Pays via QRIS. */
@Composable
fun PremiumScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so order and
    // status survive recomposition and configuration changes.
    val vm: PremiumViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED, so the screen redraws from the
    // latest value when it becomes visible again.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val ink = MaterialTheme.colorScheme.onBackground
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Captured here because LocalUriHandler.current can only be read during composition, while
    // openUri is called later from a click.
    val uriHandler = LocalUriHandler.current

    // Fallback price and period are shown until a status arrives, so the free card and buy button
    // always have numbers. For example, 7000 is formatted by rupiah as "Rp7.000", because the
    // id-ID locale groups digits with dots.
    val price = ui.status?.price ?: 7000
    val days = ui.status?.days ?: 30

    // imePadding shrinks the column when the keyboard is open, so the scroll area below still
    // fits.
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            Text(
                "Premium Developer",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = ink,
            )
        }
        // weight(1f) gives the scrollable body all the height left under the header row, so the
        // header stays fixed while the body scrolls.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── Status card ─────────────────────────────────────────────
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(20.dp)) {
                    // Branch order matters: a status with premium true shows as active even if
                    // boundElsewhere is also true.
                    when {
                        // The spinner appears only on the first load; when a refresh runs while a
                        // status is already known, the previous status stays on screen.
                        ui.loading && ui.status == null -> CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        ui.status?.premium == true -> {
                            Text(
                                "★ Premium aktif",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            // This line is omitted when premiumUntil is null or unparseable.
                            untilLabel(ui.status?.premiumUntil)?.let {
                                Text(
                                    "Berlaku sampai $it",
                                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
                                )
                            }
                        }
                        // This state means the code is Premium but in use on another phone; the
                        // claim button below is shown under the same condition.
                        ui.status?.boundElsewhere == true -> {
                            Text(
                                "Premium aktif di perangkat lain",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            Text(
                                "Kode ini sedang Premium, tapi dipakai dari HP lain. " +
                                    "Pindahkan ke sini kalau ini memang HP-mu sekarang.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
                            )
                        }
                        else -> {
                            Text(
                                "Akun gratis",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            // Example: the defaults render as "Rp7.000 / 30 hari".
                            Text(
                                "${rupiah(price)} / $days hari",
                                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
                            )
                        }
                    }
                }
            }

            // ── Claiming a license bound to another device ──────────────
            if (ui.status?.boundElsewhere == true) {
                // remember(vm) keeps a single lambda instance across recompositions, so the Button
                // does not receive a new onClick every frame; the same pattern is used for the
                // other actions below.
                val claim = remember(vm) { { vm.claimDevice() } }
                // The button is disabled while claiming, which blocks repeated claim calls during
                // one request.
                Button(onClick = claim, modifier = Modifier.fillMaxWidth(), enabled = !ui.claiming) {
                    if (ui.claiming) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        Text("Pakai di perangkat ini")
                    }
                }
                Text(
                    "Satu kode hanya aktif di satu HP. Kalau bukan kamu yang pindah HP, " +
                        "berarti kode ini pernah dibagikan -- pertimbangkan buat kode baru " +
                        "dari pengaturan.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // ── Benefits ────────────────────────────────────────────────
            Text("Yang kamu dapat", fontWeight = FontWeight.Bold, color = ink)
            // The numbers fall back to defaults when status is missing. sizeText divides with
            // integer division, so 25 GiB shows as "25 GB" and 500 MiB as "500 MB", while 1.5 GiB
            // would round down to "1 GB".
            listOf(
                "Upload file sampai ${sizeText(ui.status?.premiumMaxBytes ?: (25L * 1024 * 1024 * 1024))}" +
                    " (gratis: ${sizeText(ui.status?.freeMaxBytes ?: (500L * 1024 * 1024))})",
                "Sampai ${ui.status?.premiumScreenshots ?: 8} screenshot" +
                    " (gratis: ${ui.status?.freeScreenshots ?: 4})",
                "Antrean review prioritas",
                "Lencana “Developer Premium” di aplikasimu",
            ).forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    // The icon is decorative, with a null content description, so screen readers
                    // read only the benefit text.
                    Icon(
                        Icons.Filled.CheckCircle, null, tint = Green,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(line, Modifier.padding(start = 10.dp), color = ink)
                }
            }

            // ── Last message ────────────────────────────────────────────
            ui.message?.let {
                // The card appears only while ui.message is non-null, and OK asks the view model
                // to clear it.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    val dismiss = remember(vm) { { vm.clearMessage() } }
                    Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(it, color = ink, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
                        PorTextButton(onClick = dismiss) { Text("OK") }
                    }
                }
            }

            // ── QRIS payment panel, or the buy button ───────────────────
            val order = ui.order
            // An existing order replaces the buy button entirely, so a second purchase cannot be
            // started until the order is gone.
            if (order != null) {
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surface,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // payAmount is the exact sum to pay, which may differ from the base
                        // amount.
                        Text(
                            "Bayar ${rupiah(order.payAmount)} dengan QRIS",
                            fontWeight = FontWeight.Bold,
                            color = ink,
                        )
                        // Example: amount 7000 and payAmount 7123 produce the note "kode unik
                        // Rp123".
                        if (order.payAmount != order.amount) {
                            Text(
                                "Sudah termasuk kode unik " +
                                    "${rupiah(order.payAmount - order.amount)}. Bayar persis " +
                                    "sesuai angka ini.",
                                style = MaterialTheme.typography.bodySmall,
                                color = muted,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // Render the QR from the bytes we were already given.
                        val qrBitmap = remember(order.id) {
                            order.qrPng?.let {
                                // decodeByteArray returns null for bytes it cannot decode, which
                                // sends the flow to the qrUrl fallback below.
                                android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size)
                            }?.asImageBitmap()
                        }
                        if (qrBitmap != null) {
                            Image(
                                bitmap = qrBitmap,
                                contentDescription = "Kode QRIS",
                                modifier = Modifier.size(260.dp)
                                    .background(Color.White, RoundedCornerShape(12.dp))
                                    .padding(8.dp),
                            )
                        } else {
                            // If both qrPng fails and qrUrl is null, no QR is drawn and only the
                            // instructions remain.
                            order.qrUrl?.let { url ->
                                // No decodable bytes: load the hosted QR image instead.
                                AsyncImage(
                                    model = url,
                                    contentDescription = "Kode QRIS",
                                    modifier = Modifier.size(260.dp)
                                        .background(Color.White, RoundedCornerShape(12.dp))
                                        .padding(8.dp),
                                )
                                // Keyed on uriHandler and order, so a new order yields a lambda
                                // bound to its own url.
                                val open = remember(uriHandler, order) { { uriHandler.openUri(url) } }
                                PorTextButton(onClick = open) { Text("Buka QRIS di browser") }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // autoVerify only changes the wording here; the screen itself switches
                        // when the view model updates order or status.
                        val waitText = if (ui.autoVerify) {
                            "Status diperiksa otomatis; layar ini akan berubah saat " +
                                "pembayaran diterima."
                        } else {
                            "Pembayaran sedang dikonfirmasi, bisa makan waktu beberapa " +
                                "saat. Layar ini akan berubah saat Premium aktif."
                        }
                        Text(
                            "Buka aplikasi e-wallet atau m-banking, pilih Scan QRIS, " +
                                "lalu bayar sesuai nominal. $waitText",
                            style = MaterialTheme.typography.bodySmall,
                            color = muted,
                        )
                        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // This spinner is purely decorative; it does not reflect any request
                            // in progress.
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Text("  Menunggu pembayaran…", color = muted)
                        }
                        val cancel = remember(vm) { { vm.cancelOrder() } }
                        // Cancelling returns the user to the buy button once the view model clears
                        // ui.order.
                        PorTextButton(onClick = cancel) { Text("Batalkan") }
                    }
                }
            } else {
                // Disabled while a buy is running or status is loading, which prevents duplicate
                // orders and buying at fallback prices.
                PorButton(
                    onClick = remember(vm) { { vm.buy() } },
                    enabled = !ui.buying && !ui.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (ui.buying) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        // Premium users see a renewal label with the same price and period.
                        val verb = if (ui.status?.premium == true) "Perpanjang" else "Beli Role Premium"
                        Text("$verb ${rupiah(price)} / $days hari")
                    }
                }
                Text(
                    "Nominal bayar bisa bertambah beberapa ratus rupiah (kode unik QRIS) " +
                        "dan ditampilkan sebelum kamu membayar.",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )

                // The reload button shows only when loading has ended without any status, as after
                // a failed fetch.
                if (ui.status == null && !ui.loading) {
                    PorOutlinedButton(onClick = remember(vm) { { vm.refresh() } }, modifier = Modifier.fillMaxWidth()) {
                        Text("Muat ulang status")
                    }
                }
            }
            // Adds trailing space so the last item is not flush with the bottom edge when the body
            // is scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
