/*
 * Hosts the Compose store UI and feeds it a share link read from the launching intent or a later
 * one. The link is held in Compose state, so the UI recomposes when onNewIntent replaces it. At
 * startup the activity warns on a signature mismatch, ensures notification channels exist and
 * schedules update checks from the stored settings. Dark mode comes from the settings flow and
 * also sets the contrast of the status-bar and navigation-bar icons. onStart and onStop report
 * foreground visibility to InstallEvents, and onStart opens a confirm step stored while in the
 * background.
 */
package com.game.play

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.game.play.data.SettingsStore
import com.game.play.data.install.InstallEvents
import com.game.play.data.verifier.IntegrityCheck
import com.game.play.domain.model.ShareLink
import com.game.play.notify.Notifier
import com.game.play.notify.UpdateScheduler
import com.game.play.ui.IncomingLink
import com.game.play.ui.PorGameApp
import com.game.play.ui.StoreViewModel
import com.game.play.ui.theme.PorGameTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so assigning a new link recomposes PorGameApp without recreating the
     * activity; null means there is no usable link.
     */
    private var incomingLink: IncomingLink? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingLink = readIncomingLink(intent)
        enableEdgeToEdge()

        // Peringatan integritas tanda tangan
        if (IntegrityCheck.check(this) == IntegrityCheck.Result.MISMATCH) {
            Toast.makeText(
                this,
                "Peringatan: tanda tangan PorStore tidak cocok dengan versi resmi. " +
                    "Pasang ulang dari sumber resmi.",
                Toast.LENGTH_LONG,
            ).show()
        }

        // Pastikan kanal notifikasi ada & sesuaikan jadwal pengecekan update dengan pengaturan tersimpan
        Notifier.ensureChannels(this)
        lifecycleScope.launch {
            // first() reads only the currently stored settings, so later notification changes are
            // not reapplied from here.
            val settings = SettingsStore(applicationContext).flow.first()
            UpdateScheduler.apply(applicationContext, settings.notifications)
        }

        setContent {
            val vm: StoreViewModel = viewModel()
            val settings by vm.settings.collectAsStateWithLifecycle()
            // A null darkMode follows the system; for example, null on a dark device gives true,
            // which makes both bar icon sets non-light.
            val dark = settings.darkMode ?: isSystemInDarkTheme()
            // Palet terang/gelap juga mengatur ikon status-bar agar tetap terbaca
            val view = LocalView.current
            // SideEffect reruns after each successful composition, so the bar icons follow the
            // theme when it flips.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, view)
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            PorGameTheme(darkTheme = dark) {
                // tata letak selalu LTR
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    PorGameApp(vm, incomingLink)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so InstallEvents sees true only while the activity is visible.
        InstallEvents.foreground = true
        // Konfirmasi yang tertunda selagi app di background dibuka sekali saat app di depan lagi.
        InstallEvents.pendingConfirm?.let {
            InstallEvents.pendingConfirm = null
            runCatching { startActivity(it) }
        }
    }

    override fun onStop() {
        InstallEvents.foreground = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent then return this intent instead of the launch one.
        setIntent(intent)
        incomingLink = readIncomingLink(intent)
    }

    private fun readIncomingLink(intent: Intent?): IncomingLink? {
        val uri = intent?.data ?: return null
        // Any non-https URI or other host yields null, as does a link that ShareLink.parse
        // rejects.
        if (uri.scheme != "https" || uri.host != "share-app.example") return null
        return ShareLink.parse(uri.path ?: "", uri.encodedQuery)?.let { IncomingLink(it) }
    }
}
