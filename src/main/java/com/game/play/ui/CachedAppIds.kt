/*
 * Prunes the installer first, then collects the ids of loaded apps that have reusable files.
 */
package com.game.play.ui

internal suspend fun StoreViewModel.cachedAppIds(): Set<String> {
    installer.prune()

    return _apps.value
        .filter { installer.hasReusable(it) }
        .map { it.id }
        .toSet()
}
