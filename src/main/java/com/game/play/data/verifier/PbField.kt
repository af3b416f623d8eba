/*
 * An immutable holder for one field's num, wire, v, off and len values.
 */
package com.game.play.data.verifier

class PbField(val num: Int, val wire: Int, val v: Long, val off: Int, val len: Int)
