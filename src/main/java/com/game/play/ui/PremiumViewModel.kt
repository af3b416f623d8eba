/*
 * Drives the Premium screen through one PremiumUi state flow holding the busy flags, status,
 * device id, current order and a user message. Loading starts on construction, and a successful
 * claim or payment loads it again. A bought order is polled by one shared job, which cancelOrder
 * and onCleared stop, until it is paid or expires or 35 minutes pass. Cancellation is always
 * rethrown so cancelled work stops, while other errors become messages.
 */
package com.game.play.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.game.play.data.PremiumRepository
import com.game.play.data.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PremiumViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = PremiumRepository(SettingsStore(application.applicationContext))

    private val _ui = MutableStateFlow(PremiumUi())
    val ui: StateFlow<PremiumUi> = _ui.asStateFlow()

    /**
     * Holds at most one poll, because startPolling cancels the old job before storing the new one.
     */
    private var pollJob: Job? = null

    init {
        refresh()
    }

    /** Refresh premium status + device id from the backend. */
    fun refresh() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            try {
                val status = repo.status()
                // Status and device id are fetched in turn; if either throws, neither is stored
                // and only the message changes.
                val deviceId = repo.deviceId()
                _ui.update { it.copy(loading = false, status = status, deviceId = deviceId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, message = "Tidak bisa memuat status Premium: ${e.message ?: "periksa koneksi"}") }
            }
        }
    }

    fun claimDevice() {
        // A second tap while a claim is running returns at once.
        if (_ui.value.claiming) return
        viewModelScope.launch {
            _ui.update { it.copy(claiming = true, message = null) }
            try {
                repo.claimDevice()
                _ui.update { it.copy(claiming = false, message = "Premium dipindahkan ke perangkat ini.") }
                // refresh launches its own coroutine, so this one finishes without waiting for the
                // reload.
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(claiming = false, message = e.message ?: "Gagal memindahkan Premium.") }
            }
        }
    }

    fun buy() {
        if (_ui.value.buying) return
        viewModelScope.launch {
            _ui.update { it.copy(buying = true, message = null) }
            try {
                val (order, verify) = repo.createOrder()
                _ui.update { it.copy(buying = false, order = order, autoVerify = verify) }
                startPolling(order.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(buying = false, message = e.message ?: "Gagal membuat pesanan.") }
            }
        }
    }

    /** Poll the order until paid/expired or timeout (~35 min). */
    private fun startPolling(orderId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + 35 * 60_000L
            while (isActive && System.currentTimeMillis() < deadline) {
                // Read on every pass, so when a poll changes autoVerify the next wait switches
                // between 4 s and 10 s. The wait comes before each request, so the first check
                // happens 4 or 10 s after the order is made.
                val interval = if (_ui.value.autoVerify) 4_000L else 10_000L
                delay(interval)
                try {
                    val poll = repo.pollOrder(orderId)
                    _ui.update { it.copy(autoVerify = poll.autoVerify) }
                    when (poll.status) {
                        "paid" -> {
                            // Clearing the order and returning ends the job. If the deadline
                            // passes instead, the loop just exits and the order stays shown.
                            _ui.update { it.copy(order = null, message = "Pembayaran diterima. Premium aktif!") }
                            refresh()
                            return@launch
                        }
                        "expired" -> {
                            _ui.update { it.copy(order = null, message = "Pesanan kedaluwarsa. Buat pesanan baru jika belum membayar.") }
                            return@launch
                        }
                        else -> { /* still pending */ }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) { /* transient, keep polling */ }
            }
        }
    }

    fun cancelOrder() {
        // Only stops the local poll and hides the order; the repository is not called.
        pollJob?.cancel()
        _ui.update { it.copy(order = null) }
    }

    fun clearMessage() {
        _ui.update { it.copy(message = null) }
    }

    override fun onCleared() {
        pollJob?.cancel()
    }
}
