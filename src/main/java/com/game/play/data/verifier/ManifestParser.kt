/*
 * Extracts the package name, version code, version name and label from a compiled binary XML
 * manifest. parseOrThrow walks the chunks in order. The string pool chunk supplies the table that
 * later index values resolve against. START_TAG chunks for manifest and application are then
 * scanned for attributes. The walk stops after application. parse turns every exception, including
 * out-of-range array reads, into null.
 */
package com.game.play.data.verifier

object ManifestParser {
    /** Ekstrak package/versionCode/versionName/label. null bila gagal. */
    fun parse(b: ByteArray): ManifestInfo? = try { parseOrThrow(b) } catch (_: Exception) { null }

    private fun parseOrThrow(b: ByteArray): ManifestInfo {
        // The file must be at least 8 bytes long, and its first type field must be 0x0003.
        require(b.size >= 8 && b.u16(0) == XML) { "bukan AXML" }
        // The declared file size is trusted only up to the real array length.
        val fileEnd = minOf(b.size.toLong(), b.u32(4)).toInt()
        // The header size at offset 2 places the first chunk directly after the file header.
        var p = b.u16(2) // melompati header file
        var strings = emptyList<String>()
        var pkg: String? = null; var vCode = 0L; var vMajor = 0L
        var vName: String? = null; var label: String? = null

        parse@ while (p + 8 <= fileEnd) {
            val type = b.u16(p); val size = b.u32(p + 4).toInt()
            // A size below 8 would never advance p, and an oversized chunk would read past the
            // array, so both end the walk.
            if (size < 8 || p + size > b.size) break
            when (type) {
                STRING_POOL -> strings = readStringPool(b, p)
                XML_START_ELEMENT -> {
                    val node = strings.getOrNull(b.i32(p + 20))
                    if (node == "manifest" || node == "application") {
                        val attrStart = b.u16(p + 24); val attrSize = b.u16(p + 26); val attrCount = b.u16(p + 28)
                        for (i in 0 until attrCount) {
                            // Attributes start 16 bytes into the chunk plus attrStart. For
                            // example, p=100, attrStart=20, attrSize=20 and i=1 give 156.
                            val a = p + 16 + attrStart + i * attrSize
                            val name = strings.getOrNull(b.i32(a + 4))
                            val raw = b.i32(a + 8)
                            val dataType = b[a + 15].toInt() and 0xFF
                            val data = b.u32(a + 16)
                            val text = when {
                                // Type 0x03 marks a string, and its data is an index into the
                                // string pool.
                                dataType == 0x03 -> strings.getOrNull(data.toInt())
                                raw >= 0 -> strings.getOrNull(raw)
                                else -> null
                            }
                            val isInt = dataType in 0x10..0x1F
                            when {
                                node == "manifest" -> when (name) {
                                    "package" -> pkg = text
                                    "versionCode" -> if (isInt) vCode = data
                                    "versionCodeMajor" -> if (isInt) vMajor = data
                                    "versionName" -> vName = text
                                }
                                // The label is kept only as a literal string, from either element;
                                // reference-typed values are ignored.
                                name == "label" && dataType == 0x03 -> label = text
                            }
                        }
                        // Nothing after application's attributes is needed, so the walk ends
                        // there.
                        if (node == "application") break@parse
                    }
                }
            }
            p += size
        }
        val pn = pkg ?: throw IllegalArgumentException("package tidak ada")
        // For example, vMajor=1 and vCode=5 give 4294967301.
        val code = if (vMajor != 0L) (vMajor shl 32) or vCode else vCode
        return ManifestInfo(pn, code, vName, label?.takeIf { it.isNotBlank() })
    }

    internal fun readStringPool(b: ByteArray, p: Int): List<String> {
        // Header size, string count, flags and string-data start come from offsets 2, 8, 16 and 20
        // of the chunk.
        val hs = b.u16(p + 2); val count = b.u32(p + 8).toInt(); val flags = b.u32(p + 16)
        val strStart = b.u32(p + 20).toInt()
        require(count in 0..200_000) { "string pool tidak wajar" }
        val utf8 = flags and 0x100 != 0L
        val offs = p + hs; val base = p + strStart
        val out = ArrayList<String>(count)
        for (i in 0 until count) {
            var o = base + b.u32(offs + i * 4).toInt()
            val s: String
            if (utf8) {
                // A UTF-8 entry first holds a 1- or 2-byte character count, which is skipped, then
                // the byte length. Bytes 0x81 0x02 give ((0x01) shl 8) or 0x02 = 258.
                if (b[o].toInt() and 0x80 != 0) o++
                o++
                var blen = b[o].toInt() and 0xFF; o++
                if (blen and 0x80 != 0) { blen = ((blen and 0x7F) shl 8) or (b[o].toInt() and 0xFF); o++ }
                s = String(b, o, blen, Charsets.UTF_8)
            } else {
                var len = b.u16(o); o += 2
                // With the high bit set, the length spans two 16-bit words. The length counts code
                // units, so it is doubled for bytes.
                if (len and 0x8000 != 0) { len = ((len and 0x7FFF) shl 16) or b.u16(o); o += 2 }
                s = String(b, o, len * 2, Charsets.UTF_16LE)
            }
            out.add(s)
        }
        return out
    }
}
