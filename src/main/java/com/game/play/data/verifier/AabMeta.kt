package com.game.play.data.verifier

import android.graphics.Bitmap

/** What [AabInspector] reads out of a bundle. */
class AabMeta(
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long,
    val label: String?,
    val icon: Bitmap?,
    /** The icon resource's entry name. */
    val iconName: String? = null,
)
