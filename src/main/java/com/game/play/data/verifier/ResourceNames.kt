/*
 * Resolves an app's icon name from raw files. applicationIconId walks binary XML chunks to the
 * application element and returns its icon reference id, or its logo id when there is no icon.
 * entryName splits such an id into package, type and entry. It then finds the matching package
 * chunk in a resource table and reads the entry's key name. Both walks advance by each chunk's
 * size field and turn any exception into 0L or null.
 */
package com.game.play.data.verifier

/**
 * Pengurai sumber daya pohon biner Android (biner AXML) + tabel sumber daya
 * (`resources.arsc`), untuk menyelesaikan nama ikon aplikasi dari manifes.
 *
 * Catatan keamanan: seluruh bacaan indeks berasal dari data non-percaya. Kegagalan
 * bacaan apa pun mengembalikan 0L / null alih-alih crash.
 */
internal const val XML = 0x0003
internal const val STRING_POOL = 0x0001
internal const val XML_START_ELEMENT = 0x0102
private const val TABLE = 0x0002

/**
 * Flag bits in a type chunk that choose its offset-table layout; VALUE_TYPE_REFERENCE is the
 * attribute data type that marks a resource id.
 */
private const val FLAG_SPARSE = 0x0001
private const val FLAG_OFFSET16 = 0x0002
internal const val VALUE_TYPE_REFERENCE = 0x01

object ResourceNames {
    private const val TYPE_PACKAGE = 0x0200
    private const val TYPE_TYPE = 0x0201

    /**
     * Bantuan dalam pengurai ini bisa membuang pengecualian (mis. IndexOutOfBounds)
     * saat memparse manifes/arsc yang rusak. Tangkap lalu jatuhkan ke 0L (ikon
     * tidak ditemukan), alih-alih di-rethrow.
     */
    fun applicationIconId(manifest: ByteArray): Long {
        // The first chunk starts at the header size read at byte 2. The walk stops at the smaller
        // of the array size and the declared total size at byte 4.
        try {
        if (manifest.size < 8 || manifest.u16(0) != XML) return 0L
        val limit = minOf(manifest.size.toLong(), manifest.u32(4)).toInt()
        var offset = manifest.u16(2)
        var keys = emptyList<String>()

        while (offset + 8 <= limit) {
            val type = manifest.u16(offset)
            val size = manifest.u32(offset + 4).toInt()
            // Batas ukuran chunk: ukuran < 8 tidak memajukan offset dan ukuran di luar
            // batas data tidak bisa dibaca, jadi berhenti di sini.
            if (size < 8 || offset + size > manifest.size) return 0L
            when (type) {
                // Each string pool chunk replaces the key list, so element and attribute names
                // resolve against the most recent pool.
                STRING_POOL -> keys = ManifestParser.readStringPool(manifest, offset)
                XML_START_ELEMENT -> {
                    val name = keys.getOrNull(manifest.i32(offset + 20))
                    if (name == "application") {
                        // Attribute offsets are relative to the element extension at chunk offset
                        // 16; with attrStart 20 and attrSize 20, attribute 2 starts at offset +
                        // 76.
                        val attrStart = manifest.u16(offset + 24)
                        val attrSize = manifest.u16(offset + 26)
                        val attrCount = manifest.u16(offset + 28)

                        var icon = 0L
                        var logo = 0L
                        repeat(attrCount) { index ->
                            val base = offset + 16 + attrStart + index * attrSize
                            // Byte 15 of an attribute is its value data type and the 32-bit data
                            // at byte 16 is the id; the attribute name comes from the string index
                            // at byte 4.
                            val isRef = (manifest[base + 15].toInt() and 0xFF) == VALUE_TYPE_REFERENCE
                            if (isRef) {
                                val value = manifest.u32(base + 16)
                                when (keys.getOrNull(manifest.i32(base + 4))) {
                                    "icon" -> icon = value
                                    "logo" -> logo = value
                                }
                            }
                        }
                        // The first application element ends the search even when neither
                        // attribute is a reference, and the result is then 0L.
                        return if (icon != 0L) icon else logo
                    }
                }
            }
            offset += size
        }
        return 0L
        } catch (_: Exception) {
            return 0L // manifest rusak/terpotong: ikon tidak ditemukan, jangan crash
        }
    }

    fun entryName(arsc: ByteArray, resId: Long): String? {
        try {
        if (arsc.size < 12 || arsc.u16(0) != TABLE) return null

        // For example, 0x7F020001 splits into package 0x7F, type 0x02 and entry 0x0001.
        val wantedPackage = ((resId shr 24) and 0xFFL).toInt()
        val wantedType = ((resId shr 16) and 0xFFL).toInt()
        val wantedEntry = (resId and 0xFFFFL).toInt()
        val limit = minOf(arsc.size.toLong(), arsc.u32(4)).toInt()
        var offset = arsc.u16(2)

        while (offset + 8 <= limit) {
            val type = arsc.u16(offset)
            val size = arsc.u32(offset + 4).toInt()
            // Batas ukuran chunk (kasus sama seperti pengurai manifes di atas).
            if (size < 8 || offset + size > arsc.size) break
            if (type == TYPE_PACKAGE && arsc.u32(offset + 8).toInt() == wantedPackage) {
                val name = arsc.nameInPackage(offset, size, wantedType, wantedEntry)
                // A matching package that lacks the entry does not stop the walk, so later chunks
                // with the same package id are still tried.
                if (name != null) return name
            }
            offset += size
        }
        return null
        } catch (_: Exception) {
            return null
        }
    }

    private fun ByteArray.nameInPackage(
        pkg: Int,
        pkgSize: Int,
        wantedType: Int,
        wantedEntry: Int,
    ): String? {
        // The key-string pool offset is read from byte 276 of the package header and is relative
        // to the package chunk start.
        val keyPool = ManifestParser.readStringPool(this, pkg + u32(pkg + 276).toInt())
        var offset = pkg + u16(pkg + 2)
        val limit = pkg + pkgSize

        while (offset + 8 <= limit) {
            val type = u16(offset)
            val size = u32(offset + 4).toInt()
            // Batas ukuran chunk (kasus sama).
            if (size < 8 || offset + size > this.size) return null
            // Only type chunks with the wanted type id are read; if one lacks the entry, the loop
            // moves on to the next such chunk.
            if (type == TYPE_TYPE && (this[offset + 8].toInt() and 0xFF) == wantedType) {
                val flags = this[offset + 9].toInt() and 0xFF
                val entryCount = u32(offset + 12).toInt()
                val entriesStart = u32(offset + 16).toInt()
                val table = offset + u16(offset + 2)

                val entryOffset: Long? = when {
                    (flags and FLAG_SPARSE) != 0 -> {
                        var result: Long? = null
                        for (index in 0 until entryCount) {
                            // Sparse items hold the entry index in the low 16 bits and the offset
                            // divided by 4 in the high 16, so 0x00030005 is entry 5 at offset 12.
                            val item = u32(table + index * 4)
                            if ((item and 0xFFFF).toInt() == wantedEntry) {
                                result = item shr 16 shl 2
                                break
                            }
                        }
                        result
                    }
                    (flags and FLAG_OFFSET16) != 0 -> {
                        if (wantedEntry >= entryCount) {
                            null
                        } else {
                            val compactOffset = u16(table + wantedEntry * 2)
                            // Compact offsets are stored divided by 4 and 0xFFFF marks a missing
                            // entry, so 0x0010 gives 64.
                            if (compactOffset == 0xFFFF) null else compactOffset * 4L
                        }
                    }
                    else -> {
                        // Full 32-bit offsets are stored as-is, with 0xFFFFFFFF meaning there is
                        // no entry.
                        if (wantedEntry >= entryCount) null else u32(table + wantedEntry * 4)
                            .takeIf { it != 0xFFFFFFFFL }
                    }
                }

                val absolute = entryOffset?.let { offset + entriesStart + it.toInt() }
                // The entry's first 8 bytes must lie inside the type chunk, and its key index at
                // byte 4 names the entry in the key pool.
                if (absolute != null && absolute + 8 <= offset + size) {
                    return keyPool.getOrNull(i32(absolute + 4))
                }
            }
            offset += size
        }
        return null
    }
}
