package com.game.play.domain.model

data class ReviewsInfo(
    val average: Double,
    val count: Int,
    val reviews: List<Review>,
    /** True when the signed-in account owns the app. */
    val owner: Boolean = false
)
