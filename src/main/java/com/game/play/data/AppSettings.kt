/*
 * Immutable user preference record whose display-name getters are recomputed on every read.
 */
package com.game.play.data

data class AppSettings(
    val darkMode: Boolean? = null,
    val notifications: Boolean = false,
    val wifiOnly: Boolean = false,
    val userNumber: Int = 0,
    val userName: String = "",
    // path to a local image file ("" = none)
    val photoPath: String = "",
) {
    /**
     * A userNumber of 0 or below yields "user1"; 7 yields "user7".
     */
    val defaultName: String get() = "user${userNumber.coerceAtLeast(1)}"
    val displayName: String get() = userName.ifBlank { defaultName }
}
