/*
 * Holds the outcome of checking an APK: an overall state, the individual checks and any details
 * read from the package.
 */
package com.game.play.data.verifier

import java.io.File

data class ApkVerificationResult(
    val state: CheckState,
    val packageName: String? = null,
    val appName: String? = null,
    val versionName: String? = null,
    val versionCode: Long = 0,
    val checks: List<VerificationCheck>,
    val iconFile: File? = null,
)
