/*
 * Fetches the MineResult for key straight from the submit repository.
 */
package com.game.play.ui

import com.game.play.data.SubmitRepository

internal suspend fun StoreViewModel.loadMineResult(
    key: String
): SubmitRepository.MineResult =
    submitRepo.mine(key)
