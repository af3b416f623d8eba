package com.game.play.ui

import com.game.play.data.PremiumOrder
import com.game.play.data.PremiumStatus

/** Premium status and payment state shown in the UI. */
data class PremiumUi(
    val loading: Boolean = true,
    val status: PremiumStatus? = null,
    val order: PremiumOrder? = null,
    val autoVerify: Boolean = true,
    val buying: Boolean = false,
    val message: String? = null,
    val deviceId: String = "",
    val claiming: Boolean = false,
)
