/*
 * Copies the image at uri into a new timestamped profile_ file on the IO dispatcher, then deletes
 * the older profile_ files and returns the new absolute path.
 */
package com.game.play.ui

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StoreViewModel.savePhoto(uri: Uri): String =
    withContext(Dispatchers.IO) {
        val target = File(ctx.filesDir, "profile_${System.currentTimeMillis()}.jpg")
        // If the stream cannot be opened, this throws before any old photo is removed.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: error("Foto tidak bisa dibaca.")
        ctx.filesDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("profile_") && file != target) {
                file.delete()
            }
        }
        target.absolutePath
    }
