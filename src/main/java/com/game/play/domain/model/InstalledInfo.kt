package com.game.play.domain.model

/** What's currently installed for a package, if anything. */
data class InstalledInfo(
    val versionName: String,
    val versionCode: Long,
)
