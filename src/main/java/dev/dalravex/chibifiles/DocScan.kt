package dev.dalravex.chibifiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint

/**
 * Offline document scanner core:
 *  • detect()  — finds the document quadrilateral from a photo (luminance
 *                threshold + largest-component + extreme corners)
 *  • warp()    — perspective-rectifies to a flat page bitmap
 *  • apply()   — ORIGINAL / CONTRAST / GRAY / B&W filters, plus rotate()
 */
object DocScan {

    /** Normalized (0..1) quad corners: TL, TR, BR, BL. */
    data class Quad(val pts: List<Pair<Float, Float>>) {
        init { require(pts.size == 4) }
        fun toPx(w: Int, h: Int) = pts.map { it.first * w to it.second * h }
    }

    enum class Filter(private val titleRes: Int) {
        ORIGINAL(R.string.s_466), CONTRAST(R.string.s_467), GRAY(R.string.s_468), BW(R.string.s_469);
        val title: String get() = T.s(titleRes)
    }

    /** Slightly inset quad covering almost the whole frame. */
    val FULL = Quad(listOf(0.03f to 0.03f, 0.97f to 0.03f, 0.97f to 0.97f, 0.03f to 0.97f))

    /**
     * BT.601 luma weights sum to 1000, so the result stays in 0..255. Pure white 0xFFFFFF gives
     * 255 and pure red gives 76.
     */
    fun gray(c: Int): Int = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000

    /**
     * Otsu's method: the threshold that maximizes between-class variance of a
     * 256-bin histogram.
     */
    fun otsu(hist: IntArray, total: Int): Int {
        var sum = 0.0
        for (t in 0..255) sum += t.toDouble() * hist[t]
        // best stays 128 when no split exists. If every pixel falls in one bin, that first
        // non-empty bin makes wF zero and the loop breaks.
        var sumB = 0.0; var wB = 0; var maxVar = 0.0; var best = 128
        for (t in 0..255) {
            wB += hist[t]; if (wB == 0) continue
            val wF = total - wB; if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val diff = sumB / wB - (sum - sumB) / wF
            val v = wB.toDouble() * wF * diff * diff
            // Strict > keeps the lowest threshold among ties.
            if (v > maxVar) { maxVar = v; best = t }
        }
        return best
    }

    /**
     * Detect a document quad in [src]. Works at a small working size for speed.
     * Returns null if we can't find a plausible page.
     */
    fun detect(src: Bitmap): Quad? {
        // The longer edge becomes 256, so a 4000x3000 photo is scanned at 256x192.
        val scale = 256f / maxOf(src.width, src.height)
        val w = maxOf(8, (src.width * scale).toInt()); val h = maxOf(8, (src.height * scale).toInt())
        val small = Bitmap.createScaledBitmap(src, w, h, true)
        val px = IntArray(w * h); small.getPixels(px, 0, w, 0, 0, w, h)
        // createScaledBitmap can return src itself when no resize is needed, and the caller's
        // bitmap must not be recycled.
        if (small !== src) small.recycle()
        val g = IntArray(px.size) { gray(px[it]) }

        // Global Otsu threshold. The paper is brighter than the table, so
        // foreground = g > threshold.
        val hist = IntArray(256) { t -> 0 }.also { hist -> for (i in g.indices) hist[g[i]]++ }
        val thr = otsu(hist, g.size)
        val fg = BooleanArray(g.size) { g[it] > thr }

        // Flood-fill each foreground component and keep the largest one.
        val seen = BooleanArray(fg.size)
        // Pixels are marked seen when pushed, so each one is pushed once and the stack never needs
        // more than fg.size slots.
        val stack = IntArray(fg.size)
        var best: IntArray? = null
        for (i in fg.indices) {
            if (!fg[i] || seen[i]) continue
            var sp = 0; stack[sp++] = i; seen[i] = true
            var comp = ArrayList<Int>()
            while (sp > 0) {
                val idx = stack[--sp]; comp.add(idx)
                val x = idx % w; val y = idx / w
                if (x > 0 && fg[idx - 1] && !seen[idx - 1]) { seen[idx - 1] = true; stack[sp++] = idx - 1 }
                if (x < w - 1 && fg[idx + 1] && !seen[idx + 1]) { seen[idx + 1] = true; stack[sp++] = idx + 1 }
                if (y > 0 && fg[idx - w] && !seen[idx - w]) { seen[idx - w] = true; stack[sp++] = idx - w }
                if (y < h - 1 && fg[idx + w] && !seen[idx + w]) { seen[idx + w] = true; stack[sp++] = idx + w }
            }
            // Strict > keeps the earliest-found component when sizes are equal.
            if (comp.size > (best?.size ?: 0)) best = comp.toIntArray()
        }
        val comp = best ?: return null
        val frac = comp.size.toFloat() / fg.size
        if (frac < 0.12f || frac > 0.97f) return null // no page found, or the whole frame

        // Extreme corners: the page quad has opposite corners extremal in
        // (x+y) and (x-y).
        var tl = comp[0]; var tr = comp[0]; var br = comp[0]; var bl = comp[0]
        for (i in comp) {
            // y grows downward, so TL minimizes x+y and BR maximizes it, while TR maximizes x-y
            // and BL minimizes it. Ties keep the pixel scanned first.
            if (x(w, i) + y(w, i) < x(w, tl) + y(w, tl)) tl = i
            if (x(w, i) + y(w, i) > x(w, br) + y(w, br)) br = i
            if (x(w, i) - y(w, i) > x(w, tr) - y(w, tr)) tr = i
            if (x(w, i) - y(w, i) < x(w, bl) - y(w, bl)) bl = i
        }
        // Adding 0.5 moves to the pixel centre. Dividing by the working size makes the quad
        // scale-free, so warp can map it onto the full-size bitmap.
        return Quad(listOf(tl, tr, br, bl).map {
            ((x(w, it) + 0.5f) / w) to ((y(w, it) + 0.5f) / h)
        })
    }

    private fun x(w: Int, i: Int) = i % w
    private fun y(w: Int, i: Int) = i / w

    /**
     * Perspective-warp [src] to a rectified page bitmap. Output is downscaled so
     * the longer edge ≤ [maxSide].
     */
    fun warp(src: Bitmap, q: Quad, maxSide: Int = 2200): Bitmap {
        val pts = q.toPx(src.width, src.height)
        fun d(a: Int, b: Int) = Math.hypot(
            (pts[a].first - pts[b].first).toDouble(), (pts[a].second - pts[b].second).toDouble()
        ).toFloat()
        // Each side takes the longer of its two opposite edges, so a keystoned page is not shrunk.
        val outW = maxOf(d(0, 1), d(3, 2)); val outH = maxOf(d(0, 3), d(1, 2))
        // Cap once here so every downstream filter/preview works on a bounded bitmap.
        val cap = minOf(1f, maxSide / maxOf(outW, outH))
        val w = maxOf(1, (outW * cap).toInt()); val h = maxOf(1, (outH * cap).toInt())
        val m = Matrix()
        val s = FloatArray(8).also { a ->
            a[0] = pts[0].first; a[1] = pts[0].second; a[2] = pts[1].first; a[3] = pts[1].second
            a[4] = pts[2].first; a[5] = pts[2].second; a[6] = pts[3].first; a[7] = pts[3].second
        }
        val d = floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        // setPolyToPoly returns false when no matrix maps the four corners.
        check(m.setPolyToPoly(s, 0, d, 0, 4)) { T.s(R.string.s_470) }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The white fill shows wherever the mapped source doesn't cover the output.
        Canvas(out).apply { drawColor(Color.WHITE); drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
        return out
    }

    /** Apply a look to a warped page. */
    fun apply(src: Bitmap, f: Filter): Bitmap = when (f) {
        // Returns src itself, not a copy, while every other filter returns a new bitmap.
        Filter.ORIGINAL -> src
        Filter.GRAY -> applyColorMatrix(src, ColorMatrix().apply { setSaturation(0f) })
        // Contrast: scale each color channel by 1.5 and shift it by -50.
        Filter.CONTRAST -> applyColorMatrix(src, ColorMatrix(floatArrayOf(
            1.5f, 0f, 0f, 0f, -50f,
            0f, 1.5f, 0f, 0f, -50f,
            0f, 0f, 1.5f, 0f, -50f,
            0f, 0f, 0f, 1f, 0f
        )))
        // Adaptive local threshold: each block of the page is compared against
        // its own mean gray, so unevenly lit pages stay readable in B&W.
        Filter.BW -> bw(src)
    }

    /**
     * Output is always ARGB_8888, whatever the config of src.
     */
    private fun applyColorMatrix(src: Bitmap, m: ColorMatrix): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(m) })
        return out
    }

    fun bw(src: Bitmap): Bitmap {
        val w = src.width; val h = src.height
        val px = IntArray(w * h); src.getPixels(px, 0, w, 0, 0, w, h)
        val g = IntArray(px.size) { gray(px[it]) }
        // Local threshold = mean gray of the surrounding block (~1/24 of the
        // longer edge), block-averaged on a subsample for speed. This is what
        // handles uneven illumination; a single global value cannot.
        val block = maxOf(16, maxOf(w, h) / 24)
        // Ceiling division gives a partial last row or column of blocks its own mean. A 2200x1650
        // page has block 91 and a 25x19 grid.
        val bw2 = (w + block - 1) / block; val bh2 = (h + block - 1) / block
        val mean = IntArray(bw2 * bh2)
        for (by in 0 until bh2) for (bx in 0 until bw2) {
            var s = 0L; var n = 0
            val y0 = by * block; val x0 = bx * block
            // Step 2 samples every other row and column, about a quarter of the block's pixels.
            for (y in y0 until minOf(h, y0 + block) step 2) for (x in x0 until minOf(w, x0 + block) step 2) {
                s += g[y * w + x]; n++
            }
            // A block with no samples falls back to 255, pure white.
            mean[by * bw2 + bx] = if (n == 0) 255 else (s / n).toInt()
        }
        val C = 12 // ink must be clearly darker than its local paper
        for (i in g.indices) {
            val bx = (i % w) / block; val by = (i / w) / block
            // With a mean of 200 the cut is 188, so gray 187 turns black and 188 stays white.
            val t = mean[by * bw2 + bx] - C
            px[i] = if (g[i] < t) Color.BLACK else Color.WHITE
        }
        // The result holds only opaque black and white, and any source alpha is dropped.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    fun rotate(b: Bitmap, deg: Int): Bitmap {
        // Multiples of 360, negative ones included, return b itself rather than a copy.
        if (deg % 360 == 0) return b
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        // At 90 or 270 degrees the result has width and height swapped. Filtering smooths other
        // angles.
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }
}
