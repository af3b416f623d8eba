/*
 * Holds one device's premium state and plan terms. maxBytes and maxScreenshots return the premium
 * or free limit based solely on the premium flag.
 */
package com.game.play.data

/**
 * Status premium satu perangkat + syarat paketnya.
 */
class PremiumStatus(
    val premium: Boolean,
    val boundElsewhere: Boolean,   // premium terikat ke perangkat selain ini.
    val premiumUntil: String?,
    val price: Int,
    val days: Int,
    val freeMaxBytes: Long,
    val premiumMaxBytes: Long,
    val freeScreenshots: Int,
    val premiumScreenshots: Int,
) {
    /**
     * boundElsewhere does not affect which limit is chosen.
     */
    val maxBytes: Long get() = if (premium) premiumMaxBytes else freeMaxBytes
    val maxScreenshots: Int get() = if (premium) premiumScreenshots else freeScreenshots
}
