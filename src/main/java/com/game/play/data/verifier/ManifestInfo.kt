/*
 * Holds the fields pulled from a binary manifest by ManifestParser.
 */
package com.game.play.data.verifier

data class ManifestInfo(
    val packageName: String,
    val versionCode: Long, // sudah ketarik: (versionCodeMajor << 32) | versionCode
    val versionName: String?,
    val label: String?,
)
