/*
 * Deletes every file in the app's files directory whose name starts with profile_.
 */
package com.game.play.ui

internal fun StoreViewModel.clearProfilePhotos() {
    ctx.filesDir.listFiles()?.forEach { file ->
        if (file.name.startsWith("profile_")) {
            file.delete()
        }
    }
}
