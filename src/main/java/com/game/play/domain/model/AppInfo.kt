/*
 * Holds one catalogue entry as an immutable record, where only id and name must be given.
 */
package com.game.play.domain.model

/**
 * Other fields default to blank, zero or null; hasUpdate treats a versionCode of zero or less, or
 * a blank versionName, as unknown.
 */
data class AppInfo(
    val id: String,
    val name: String,
    val developer: String = "",
    val category: String = "",
    val versionName: String = "",
    val versionCode: Long = 0L,
    val sizeLabel: String = "",
    val rating: Double = 0.0,
    val ratingCount: Int = 0,
    val description: String = "",
    val releaseNotes: String = "",
    val iconUrl: String? = null,
    val screenshots: List<String> = emptyList(),
    val downloadUrl: String? = null,
    val packageName: String? = null,
    val sha256: String? = null,
    val fileType: String = "apk",
    val premiumDeveloper: Boolean = false,
    val shareCode: String = "",
    val downloads: Int = 0,
)
