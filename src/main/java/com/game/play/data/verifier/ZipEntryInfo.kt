/*
 * Holds one ZIP entry's fields as given, and crc defaults to 0L.
 */
package com.game.play.data.verifier

class ZipEntryInfo(
    val name: String,
    val method: Int,
    val compSize: Long,
    val size: Long,
    val localOffset: Long,
    /** CRC32 entri. */
    val crc: Long = 0L,
)
