/*
 * Turns install and uninstall events into view-model updates. Uninstall outcomes show a toast and
 * refresh the installed and cached lists. Install outcomes reset or annotate the app's download
 * state. A successful install also emits Unit on _goHome, then reports the download and reloads
 * the app's detail in a background coroutine.
 */
package com.game.play.ui

import androidx.lifecycle.viewModelScope
import com.game.play.data.install.InstallEvent
import com.game.play.domain.model.DlState
import com.game.play.domain.model.Phase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class InstallEventCollector(
    private val viewModel: StoreViewModel
) : FlowCollector<InstallEvent> {
    override suspend fun emit(event: InstallEvent) {
        // Uninstall events return early. An aborted uninstall shows no toast, and a blank appId
        // falls back to a generic name.
        if (event.uninstall) {
            if (event.success) {
                viewModel.toast("${event.appId.ifBlank { "Aplikasi" }} dihapus")
            } else if (!event.aborted) {
                viewModel.toast("Uninstall gagal: ${event.message}")
            }
            viewModel.refreshInstalled()
            viewModel.refreshCached()
            return
        }

        if (event.success) {
            viewModel.setDl(event.appId, DlState())
            viewModel.refreshCached()
            viewModel._goHome.tryEmit(Unit)

            // Launched on viewModelScope so emit returns without waiting; a failed report skips
            // the detail reload.
            viewModel.viewModelScope.launch {
                try {
                    viewModel.repo.reportDownload(event.appId)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                    return@launch
                }

                try {
                    viewModel.loadDetail(event.appId)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                }
            }
        } else {
            // Both failure kinds put the app back in READY with a retry message.
            if (event.aborted) {
                viewModel.setDl(
                    event.appId,
                    DlState(
                        phase = Phase.READY,
                        message = "Pemasangan dibatalkan. Ketuk Install sekarang untuk melanjutkan."
                    )
                )
            } else {
                viewModel.setDl(
                    event.appId,
                    DlState(
                        phase = Phase.READY,
                        message = "Pemasangan gagal:" +
                            " ${event.message}." +
                            " Ketuk Install sekarang untuk mencoba lagi."
                    )
                )
            }
        }
        viewModel.refreshInstalled()
    }
}
