/*
 * Returns whatever file the installer's reusableFile gives for app, possibly null.
 */
package com.game.play.ui

import com.game.play.domain.model.AppInfo
import java.io.File

internal suspend fun StoreViewModel.reusableInstallFile(app: AppInfo): File? =
    installer.reusableFile(app)
