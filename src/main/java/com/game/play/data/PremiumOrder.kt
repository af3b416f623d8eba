package com.game.play.data

/**
 * Order fields, where the QR code may come as PNG bytes, a URL or neither.
 */
class PremiumOrder(val id: String, val amount: Int, val payAmount: Int, val status: String, val qrPng: ByteArray?, val qrUrl: String?)
