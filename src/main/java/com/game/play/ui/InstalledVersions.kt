/*
 * Passes the package set to the installer and returns its per-package InstalledInfo map.
 */
package com.game.play.ui

import com.game.play.domain.model.InstalledInfo

internal suspend fun StoreViewModel.installedVersions(
    packages: Set<String>
): Map<String, InstalledInfo> =
    installer.installedVersions(packages)
