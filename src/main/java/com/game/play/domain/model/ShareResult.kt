/*
 * Sealed result with three cases: an app found, nothing found, or an error message.
 */
package com.game.play.domain.model

sealed class ShareResult {
    data class Found(val app: AppInfo) : ShareResult()
    object NotFound : ShareResult()
    data class Error(val message: String) : ShareResult()
}
