/*
 * Decides whether a catalogue entry is newer than the installed copy of the app.
 */
@file:JvmName("AppInfoKt")

package com.game.play.domain.model

// A newer catalogue version code than what's installed, or, without version codes, a different version name.
fun AppInfo.hasUpdate(installed: InstalledInfo?): Boolean {
    if (installed == null) return false
    // Example: catalogue 12 against installed 10 gives true, but if either code is 0 the version
    // names are compared instead.
    return if (versionCode > 0 && installed.versionCode > 0) {
        versionCode > installed.versionCode
    } else {
        versionName.isNotBlank() && installed.versionName.isNotBlank() &&
            versionName != installed.versionName
    }
}
