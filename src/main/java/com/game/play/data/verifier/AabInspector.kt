/*
 * Reads the package name, version, label and a 512-pixel icon from an Android App Bundle by
 * walking its protobuf-encoded manifest and resource table through PbMsg field numbers. inspect
 * parses the manifest first and is the only step that can make the whole result null. The resource
 * table is optional: if it is missing or fails to parse, label references and the icon stay
 * unresolved. The icon is resolved in three steps: resource id, then file paths through
 * ResTable.files, then the largest png or webp. If there is none, the layers of an adaptive-icon
 * XML are composed on a canvas.
 */
package com.game.play.data.verifier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/**
 * Reads the essentials of an `.aab` (package, version, name, icon) by decoding the
 * protobuf-encoded manifest and resource table directly.
 */
object AabInspector {

    private const val MANIFEST_PATH = "base/manifest/AndroidManifest.xml"
    private const val TABLE_PATH = "base/resources.pb"
    /**
     * Paths stored in the resource table are relative to the module, so this prefix is added
     * before each zip lookup.
     */
    private const val BASE = "base/"
    /**
     * Edge length in pixels of every returned icon, whether it is a scaled raster or a composed
     * adaptive icon.
     */
    private const val SIZE = 512
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, passed to zip.read along with the table entry.
     */
    private const val MAX_TABLE = 64 * 1024 * 1024

    /**
     * Returns null only when the manifest entry is absent or parseManifest rejects it. Every other
     * failure just leaves a field null.
     */
    fun inspect(zip: ApkZip): AabMeta? {
        val manifestEntry = zip.find(MANIFEST_PATH) ?: return null
        val man = parseManifest(zip.read(manifestEntry)) ?: return null
        // An exception while reading or parsing the table becomes null, so a bad table never stops
        // the manifest fields from being returned.
        val table = runCatching {
            zip.find(TABLE_PATH)?.let { ResTable(zip.read(it, MAX_TABLE)) }
        }.getOrNull()

        // A literal label wins. A label reference is only looked up when the table was readable.
        val label = when {
            man.label != null -> man.label
            man.labelRef != null && table != null ->
                runCatching { table.string(man.labelRef) }.getOrNull()
            else -> null
        }

        val icon = runCatching { loadIcon(zip, table, man.iconRef) }.getOrNull()

        return AabMeta(
            packageName = man.pkg,
            versionName = man.vName,
            versionCode = man.vCode,
            label = label?.takeIf { it.isNotBlank() },
            icon = icon,
            iconName = runCatching { man.iconRef?.let { table?.entryName(it) } }.getOrNull(),
        )
    }

    // --- The icon -------------------------------------------------------------------------

    /** The manifest fields the inspector needs. */
    private class Man(
        val pkg: String?,
        val vCode: Long,
        val vName: String?,
        val label: String?,
        val labelRef: Long?,
        val iconRef: Long?,
    )

    /**
     * Only these two extensions count as bitmaps. Vector XML and other formats are skipped here.
     */
    private fun isRaster(path: String): Boolean =
        path.endsWith(".png", ignoreCase = true) || path.endsWith(".webp", ignoreCase = true)

    private fun decode(zip: ApkZip, path: String): Bitmap? {
        val data = zip.find(BASE + path)?.let { zip.read(it) } ?: return null
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * The biggest raster in a set of paths. Several files (one per density) may back one
     * resource; picking by file size means only the winner gets decoded.
     */
    private fun largestRaster(zip: ApkZip, paths: List<String>): Bitmap? {
        val rastersOnly = paths.filter(::isRaster)
        // Paths missing from the zip are dropped, and entries are compared by stored size. With a
        // 4 KB mdpi file and a 40 KB xxxhdpi file, only the 40 KB one is decoded.
        val best = rastersOnly.mapNotNull { p -> zip.find(BASE + p)?.let { p to it.size } }
            .maxByOrNull { it.second } ?: return null
        return decode(zip, best.first)
    }

    private fun loadIcon(zip: ApkZip, table: ResTable?, iconRef: Long?): Bitmap? {
        if (table == null || iconRef == null) return null

        val paths = table.files(iconRef)
        // Any raster, even a low-density one, is stretched to 512×512 with filtering.
        largestRaster(zip, paths)?.let { bmp ->
            return Bitmap.createScaledBitmap(bmp, SIZE, SIZE, true)
        }

        // Adaptive icon: a background + foreground pair, composed in one canvas
        val xml = paths.firstOrNull { it.endsWith(".xml", true) } ?: return null
        return adaptive(zip, table, xml)
    }

    private fun adaptive(zip: ApkZip, table: ResTable, path: String): Bitmap? {
        val el = zip.find(BASE + path)?.let { PbMsg(zip.read(it)).msg(1) } ?: return null
        if (el.str(3) != "adaptive-icon") return null

        // The foreground is required. The background is optional.
        val fgRef = adaptiveLayerRef(el, "foreground") ?: return null
        val fg = largestRaster(zip, table.files(fgRef)) ?: return null
        val bgRef = adaptiveLayerRef(el, "background")
        val bg = bgRef?.let { largestRaster(zip, table.files(it)) }
        // A solid colour is looked up only when there is no raster background. With neither, the
        // canvas stays white.
        val bgColor = if (bg == null) bgRef?.let { table.color(it) } else null

        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(bgColor ?: 0xFFFFFFFF.toInt())

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Layers are drawn larger than the canvas so their outer padding is cropped off.
        val inset = SIZE / 4
        // With inset 128, dst spans -128 to 640, which is 768 pixels square. Each layer is
        // stretched to 768, and only its middle 512 pixels land on the canvas.
        val dst = Rect(-inset, -inset, SIZE + inset, SIZE + inset)

        if (bg != null) canvas.drawBitmap(bg, null, dst, paint)
        canvas.drawBitmap(fg, null, dst, paint)
        return out
    }

    private fun adaptiveLayerRef(el: PbMsg, name: String): Long? {
        // Child elements sit in field 5. The layer is chosen by element name, such as
        // "foreground".
        val layer = el.msgs(5).mapNotNull { it.msg(1) }.firstOrNull { it.str(3) == name } ?: return null
        return layer.msgs(4).firstOrNull { it.str(2) == "drawable" }?.let { attrRef(it) }
    }

    // --- Manifest -------------------------------------------------------------------------

    private fun parseManifest(bytes: ByteArray): Man? {
        val root = PbMsg(bytes)
        val manifest = root.msg(1) ?: return null
        if (manifest.str(3) != "manifest") return null

        var pkg: String? = null
        // Stays 0 when no versionCode attribute yields a number.
        var vCode = 0L
        var vName: String? = null

        // a value may arrive as text (3) or as a compiled item (6) → primitive (7), so try both
        for (a in manifest.msgs(4)) {
            when (a.str(2)) {
                "package" -> pkg = attrText(a)
                "versionName" -> vName = attrText(a)
                "versionCode" -> {
                    // Text is tried first: "12" gives 12 and "0x1A" gives 26. Otherwise the
                    // compiled primitive's field 6 is used, then field 7.
                    val n = attrText(a)?.let { parseLong(it) }
                        ?: a.msg(6)?.msg(7)?.let { it.int(6) ?: it.int(7) }
                    if (n != null) vCode = n
                }
            }
        }

        var label: String? = null
        var labelRef: Long? = null
        var iconRef: Long? = null

        // Only the first application element is read. Without one, the label and icon stay null.
        val app = manifest.msgs(5).mapNotNull { it.msg(1) }.firstOrNull { it.str(3) == "application" }
        if (app != null) {
            for (a in app.msgs(4)) {
                when (a.str(2)) {
                    "label" -> {
                        val ref = attrRef(a)
                        val text = attrText(a)
                        // A reference is preferred over text. Text starting with "@" is ignored
                        // rather than shown as the label.
                        if (ref != null) labelRef = ref
                        else if (text != null && !text.startsWith("@")) label = text
                    }

                    "icon" -> iconRef = attrRef(a)
                }
            }
        }
        return Man(pkg, vCode, vName, label, labelRef, iconRef)
    }

    private fun attrText(a: PbMsg): String? = a.str(3)?.takeIf { it.isNotEmpty() }
    /**
     * A reference id of 0 is treated as no reference.
     */
    private fun attrRef(a: PbMsg): Long? = a.msg(6)?.msg(1)?.int(2)?.takeIf { it != 0L }

    private fun parseLong(s: String): Long? {
        val t = s.trim()
        // Decimal is tried before hex, so "10" is 10, while "0x10" and "ff" fall through to base
        // 16 and give 16 and 255.
        return t.toLongOrNull() ?: t.removePrefix("0x").toLongOrNull(16)
    }

    /** Reads just the parts of resources.pb needed here: an icon and an application label. */
    class ResTable(bytes: ByteArray) {
        private val root = PbMsg(bytes)

        private fun entry(id: Long): PbMsg? {
            // The id is split into bytes: 0x7F080012 gives package 127, type 8 and entry 18.
            val pid = ((id shr 24) and 0xFF).toInt()
            val tid = ((id shr 16) and 0xFF).toInt()
            val eid = (id and 0xFFFF).toInt()
            for (pkg in root.msgs(2)) {
                // A missing id field is compared as 0. Every lookup rescans all packages, types
                // and entries.
                if ((pkg.msg(1)?.int(1) ?: 0L).toInt() != pid) continue
                for (t in pkg.msgs(3)) {
                    if ((t.msg(1)?.int(1) ?: 0L).toInt() != tid) continue
                    for (e in t.msgs(3)) {
                        if ((e.msg(1)?.int(1) ?: 0L).toInt() == eid) return e
                    }
                }
            }
            return null
        }

        private fun items(id: Long): List<PbMsg> {
            val e = entry(id) ?: return emptyList()
            val cfgs = e.msgs(6)
            // sortedBy is stable, so configs with a non-empty f move after the rest while each
            // group keeps its order.
            return cfgs
                .sortedBy { if (it.msg(1)?.f?.isNotEmpty() == true) 1 else 0 }
                .mapNotNull { it.msg(2)?.msg(4) }
        }

        /** The resource's own entry name, e.g. "ic_launcher" out of "mipmap/ic_launcher". */
        fun entryName(id: Long): String? = entry(id)?.str(2)

        /**
         * Returns the first inline string it finds. Otherwise it follows references, at most three
         * hops deep, which also stops reference cycles.
         */
        fun string(id: Long, depth: Int = 0): String? {
            for (item in items(id)) {
                item.msg(2)?.str(1)?.let { return it }
                val ref = item.msg(1)?.int(2)
                if (ref != null && ref != 0L && depth < 3) string(ref, depth + 1)?.let { return it }
            }
            return null
        }

        /** The file paths backing a resource — every density, if it's a drawable. */
        fun files(id: Long, depth: Int = 0): List<String> {
            // Paths are gathered from every config and from referenced resources, with duplicates
            // kept. So one icon can yield a path per density.
            val out = mutableListOf<String>()
            for (item in items(id)) {
                item.msg(5)?.str(1)?.let { out.add(it) }
                val ref = item.msg(1)?.int(2)
                if (ref != null && ref != 0L && depth < 3) out.addAll(files(ref, depth + 1))
            }
            return out
        }

        fun color(id: Long): Int? {
            // The first item carrying field 7 → field 9 wins, truncated to an Int colour.
            for (item in items(id)) item.msg(7)?.int(9)?.let { return it.toInt() }
            return null
        }
    }
}
