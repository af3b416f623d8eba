/*
 * Resolves a share code to an app through the view model and shows a loading, not-found or error
 * view meanwhile. A keyed LaunchedEffect runs the lookup. A Found result goes straight to onFound
 * and is never stored, while any other result is stored in state and picks the view. The retry
 * button bumps attempt, which restarts the effect for the same code.
 */
package com.game.play.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.game.play.domain.model.ShareResult

/** Looks up a shared store link by [code]; [onFound] receives the found app's id. */
@Composable
fun ShareResolveScreen(vm: StoreViewModel, code: String, onFound: (String) -> Unit, onClose: () -> Unit) {
    // Both values are keyed on code, so a new code starts with no result and attempt back at 0.
    var state by remember(code) { mutableStateOf<ShareResult?>(null) }
    var attempt by remember(code) { mutableIntStateOf(0) }

    // Restarts whenever code or attempt changes, and the previous effect coroutine is cancelled
    // before the new one starts.
    LaunchedEffect(code, attempt) {
        // Clearing first brings the spinner back during a retry instead of leaving the old error
        // on screen.
        state = null
        when (val r = vm.resolveShare(code)) {
            is ShareResult.Found -> onFound(r.app.id)
            else -> state = r
        }
    }

    val ink = MaterialTheme.colorScheme.onBackground
    val mut = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (val s = state) {
            // State never holds Found, because the effect passes it to onFound instead, so the
            // spinner stays up after onFound is called.
            null, is ShareResult.Found -> {
                CircularProgressIndicator()
                Spacer(Modifier.height(14.dp))
                Text("Membuka aplikasi…", color = mut)
            }
            is ShareResult.NotFound -> {
                Text(
                    "Aplikasi tidak ditemukan", style = MaterialTheme.typography.headlineSmall,
                    color = ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Text(
                    "Link ini tidak cocok dengan aplikasi mana pun di PorStore. Aplikasinya mungkin sudah dihapus.",
                    color = mut, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp),
                )
                Spacer(Modifier.height(20.dp))
                PorButton(onClick = onClose) { Text("Kembali ke PorStore") }
            }
            is ShareResult.Error -> {
                Text(
                    "Link belum bisa dibuka", style = MaterialTheme.typography.headlineSmall,
                    color = ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Text(s.message, color = mut, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
                Spacer(Modifier.height(20.dp))
                // Incrementing attempt, for example from 0 to 1, changes the effect key and reruns
                // the lookup with the same code.
                PorButton(onClick = { attempt++ }) { Text("Coba lagi") }
                PorTextButton(onClick = onClose) { Text("Tutup") }
            }
        }
    }
}
