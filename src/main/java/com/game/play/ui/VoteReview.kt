/*
 * Extension on StoreViewModel that sends a review vote and, on failure, rolls the stored review
 * back to the snapshot passed in.
 */
package com.game.play.ui

import com.game.play.domain.model.Review
import java.util.concurrent.CancellationException

/**
 * Sends a helpful/unhelpful vote for [review]. If the server returns an error or can't be
 * reached, restores the review's counts and vote state from [review] and shows a toast.
 */
internal suspend fun StoreViewModel.voteReview(
    appId: String,
    review: Review,
    up: Boolean,
    want: Boolean,
) {
    val id = review.id
    // Null means success; a non-null string is the error to show, and any thrown exception becomes
    // a fixed message.
    val error = try {
        if (up) repo.voteHelpful(appId, id, want) else repo.voteUnhelpful(appId, id, want)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation isn't reported as a connection error.
        throw e
    } catch (e: Exception) {
        "Tidak bisa terhubung ke server."
    }
    if (error != null) {
        updateReview(appId, id) {
            // Counts come from the caller's snapshot, undoing later changes to the stored review.
            it.copy(
                helpful = review.helpful, unhelpful = review.unhelpful,
                mine = review.mine, mineDown = review.mineDown
            )
        }
        toast(error)
    }
}
