/*
 * Returned from a DisposableEffect so that leaving composition undoes the observer registration.
 */
package com.game.play.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches the lifecycle observer when the effect is disposed. */
class PorGameAppDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would keep receiving lifecycle events after disposal.
        owner.lifecycle.removeObserver(observer)
    }
}
