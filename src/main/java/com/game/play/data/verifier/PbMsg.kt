/*
 * Parses a protobuf byte range into a flat list of top-level fields when the object is built. It
 * keeps varint values, and for length-delimited payloads it keeps their offset and length. The
 * accessors look fields up by number. msg and msgs build child readers over the same array without
 * copying, so nested data is reached by chaining calls.
 */
package com.game.play.data.verifier

import kotlin.jvm.internal.Ref

/**
 * Baca pesan protocol buffers tingkat-wire (tanpa skema). Field
 * length-delimited berupa pesan bersarang disimpan sebagai (offset, panjang) agar
 * bisa di-drill lebih lanjut tanpa menyalin.
 */
class PbMsg(private val b: ByteArray, start: Int = 0, private val end: Int = b.size) {
    val f: List<PbField> = parse(start)

    /**
     * Reads base-128 groups, low bits first, and advances the shared cursor; bytes 0x96 0x01 give
     * 0x16 or (1 shl 7) = 150. A tenth byte with its continuation bit set throws, and so does
     * reaching end in the middle of a value.
     */
    private fun varint(p: Ref.IntRef): Long {
        var r = 0L
        var s = 0
        while (p.element < end) {
            val x = b[p.element++].toInt() and 0xFF
            r = r or ((x and 0x7F).toLong() shl s)
            if ((x and 0x80) == 0) return r
            s += 7
            if (s > 63) throw IllegalArgumentException("varint terlalu panjang")
        }
        throw IllegalArgumentException("protobuf terpotong")
    }

    private fun parse(start: Int): List<PbField> {
        val out = ArrayList<PbField>()
        val p = Ref.IntRef().apply { element = start }
        while (p.element < end) {
            val tag = varint(p)
            // The low three tag bits are the wire type and the rest is the field number, so tag
            // 0x12 means field 2 with wire type 2.
            val num = (tag ushr 3).toInt()
            when ((tag and 7L).toInt()) {
                0 -> out += PbField(num, 0, varint(p), 0, 0)               // varint
                // Fixed-width values are skipped, not stored, and an overrun past end is caught by
                // the check after the when.
                1 -> { p.element += 8; out += PbField(num, 1, 0L, 0, 0) }   // 64-bit
                5 -> { p.element += 4; out += PbField(num, 5, 0L, 0, 0) }   // 32-bit
                2 -> {                                                     // length-delimited
                    val len = varint(p).toInt()
                    // Rejects a length that became negative in toInt or that runs past end.
                    if (len < 0 || p.element + len > end) throw IllegalArgumentException("panjang protobuf tidak wajar")
                    out += PbField(num, 2, 0L, p.element, len)
                    p.element += len
                }
                else -> throw IllegalArgumentException("wire type protobuf tidak dikenal")
            }
            if (p.element > end) throw IllegalArgumentException("protobuf terpotong")
        }
        return out
    }

    fun msg(n: Int): PbMsg? = f.firstOrNull { it.num == n && it.wire == 2 }?.let { PbMsg(b, it.off, it.off + it.len) }
    fun msgs(n: Int): List<PbMsg> = f.filter { it.num == n && it.wire == 2 }.map { PbMsg(b, it.off, it.off + it.len) }
    fun str(n: Int): String? = f.firstOrNull { it.num == n && it.wire == 2 }?.let { String(b, it.off, it.len, Charsets.UTF_8) }
    /**
     * Each accessor returns only the first match, and only for its expected wire type, so a number
     * present with another wire type yields null.
     */
    fun int(n: Int): Long? = f.firstOrNull { it.num == n && it.wire == 0 }?.v
}
