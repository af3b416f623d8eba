/*
 * An IOException subtype that carries only a message, so IOException handlers also catch it.
 */
package com.game.play.data.verifier

import java.io.IOException

class ZipFormatException(message: String) : IOException(message)
