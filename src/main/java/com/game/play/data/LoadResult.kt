/*
 * Carries loaded data together with an offline flag and an optional error message.
 */
package com.game.play.data

data class LoadResult<T>(val data: T, val offline: Boolean, val error: String? = null)
