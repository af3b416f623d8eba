/*
 * An immutable record that holds a check's title, its CheckState and its detail text.
 */
package com.game.play.data.verifier

data class VerificationCheck(
    val title: String,
    val state: CheckState,
    val detail: String,
)
