/*
 * One backend reply: the HTTP status code and the whole body read as text.
 */
package com.game.play.data.api

data class ApiResponse(val code: Int, val body: String) {
    /** Any 2xx status counts as success. */
    val ok: Boolean get() = code in 200..299
}
