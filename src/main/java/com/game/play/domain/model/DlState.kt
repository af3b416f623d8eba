/*
 * Immutable snapshot of a download's busy flag, progress, message and Phase.
 */
package com.game.play.domain.model

data class DlState(
    val busy: Boolean = false,
    val progress: Float = 0f,
    val message: String? = null,
    val phase: Phase = Phase.IDLE,
)
