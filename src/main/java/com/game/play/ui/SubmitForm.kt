/*
 * Holds the whole state of an app submission form as one immutable value: entered text, the chosen
 * APK and its verification result, icon and screenshots, submit progress, and details of an
 * existing app being updated.
 */
package com.game.play.ui

import android.net.Uri
import com.game.play.data.verifier.ApkVerificationResult
import com.game.play.data.verifier.VerificationCheck

/**
 * Every field has a default, so SubmitForm() is an empty form, and copy() yields changed states.
 * The default maxBytes is 500 × 1024 × 1024 = 524,288,000 bytes.
 */
data class SubmitForm(
    val name: String = "",
    val packageName: String = "",
    val category: String = "",
    val description: String = "",
    val releaseNotes: String = "",
    val apkName: String? = null,
    val result: ApkVerificationResult? = null,
    val iconUri: Uri? = null,
    val autoPackage: Boolean = false,
    val autoName: Boolean = false,
    val autoIcon: Boolean = false,
    val screenshots: List<Uri> = emptyList(),
    val verifying: Boolean = false,
    val premium: Boolean = false,
    val maxScreenshots: Int = 4,
    val maxBytes: Long = 500L * 1024 * 1024, // 500 MB
    val reviewChecks: List<VerificationCheck> = emptyList(),
    val submitting: Boolean = false,
    val progress: String? = null,
    val message: String? = null,
    val success: Boolean = false,
    val useApkIcon: Boolean = false,
    val updateId: String? = null,
    val updatePackage: String? = null,
    val currentVersionCode: Long = 0,
    val currentVersionName: String = "",
    val existingIconUrl: String? = null,
    val existingScreenshots: List<String> = emptyList(),
    val ownerState: OwnerState = OwnerState.NONE,
)
