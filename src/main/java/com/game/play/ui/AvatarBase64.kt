/*
 * Encodes the current settings photo path through AvatarUtil on the IO dispatcher, possibly
 * yielding null.
 */
package com.game.play.ui

import com.game.play.data.AvatarUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StoreViewModel.avatarBase64(): String? =
    withContext(Dispatchers.IO) {
        AvatarUtil.toBase64(settings.value.photoPath)
    }
