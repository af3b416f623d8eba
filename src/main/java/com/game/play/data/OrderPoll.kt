package com.game.play.data

/**
 * Plain holder of a status string plus premium and autoVerify flags.
 */
class OrderPoll(val status: String, val premium: Boolean, val autoVerify: Boolean)
