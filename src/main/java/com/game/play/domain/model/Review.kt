package com.game.play.domain.model

data class Review(
    val rating: Int,
    val text: String,
    val author: String,
    val createdAt: String,
    /** Review id; empty when not provided. */
    val id: String = "",
    val avatarUrl: String = "",
    val helpful: Int = 0,
    val unhelpful: Int = 0,
    /** Backend-computed "this review is mine". */
    val mine: Boolean = false,
    val mineDown: Boolean = false,
    val byDeveloper: Boolean = false,
    val own: Boolean = false,
    /** Reply under this review; empty when there is none. */
    val replyText: String = "",
    val replyAt: String = ""
) {
    override fun toString(): String =
        "Review(rating=" + rating + ", text=" + text + ", author=" + author + ", createdAt=" + createdAt +
            "" + id + ", avatarUrl=" + avatarUrl + ", helpful=" + helpful + "" + unhelpful +
            ", mine=" + mine + ", mineDown=" + mineDown + ", byDeveloper=" + byDeveloper + "" + own +
            ", replyText=" + replyText + ", replyAt=" + replyAt + ")"
}
