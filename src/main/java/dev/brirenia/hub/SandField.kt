package dev.brirenia.hub

import android.graphics.Bitmap
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A float height field of sand, shaded from its gradients into a cached bitmap.
 */
internal class SandField(val w: Int, val h: Int) {
    val height = FloatArray(w * h)
    val pixels = IntArray(w * h)
    /**
     * Fixed per-pixel jitter in ±0.025 is added to the lighting term in shade().
     */
    val noise = FloatArray(w * h) { Random.nextFloat() * 0.05f - 0.025f }
    val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    /** Presses a smooth bowl of radius r and raises a rim out to 1.5r. */
    fun carve(cx: Float, cy: Float, r: Float, depth: Float) {
        // Bounds are clamped to 1..w-2 and 1..h-2, so the one-pixel border is never written.
        val x0 = max(1, (cx - RIM * r).toInt()); val x1 = min(w - 2, (cx + RIM * r).toInt())
        val y0 = max(1, (cy - RIM * r).toInt()); val y1 = min(h - 2, (cy + RIM * r).toInt())
        for (y in y0..y1) for (x in x0..x1) {
            val d = hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()
            val i = y * w + x
            when {
                // Quadratic falloff goes from the full depth at the centre to 0 at r, floored at
                // -2.
                d < r -> { val c = 1f - d / r; height[i] = max(-2f, height[i] - depth * c * c) }
                // The rim rises linearly from 0.45·depth at r to 0 at 1.5r, capped at 1.4. With
                // r=10 and d=12.5, c=0.5 and the rise is 0.225·depth.
                d < RIM * r -> { val c = 1f - (d - r) / (0.5f * r); height[i] = min(1.4f, height[i] + 0.45f * depth * c) }
            }
        }
    }
    /** Shades a rect from the height gradients and uploads only that rect
     *  to the bitmap. */
    fun shade(rx0: Int, ry0: Int, rx1: Int, ry1: Int, warm: Float) {
        // Neighbour reads at i±1 and i±w need an interior index.
        val x0 = max(1, rx0); val x1 = min(w - 2, rx1)
        val y0 = max(1, ry0); val y1 = min(h - 2, ry1)
        // A rect only one pixel wide or tall is skipped.
        if (x1 <= x0 || y1 <= y0) return
        for (y in y0..y1) for (x in x0..x1) {
            val i = y * w + x
            val nx = height[i - 1] - height[i + 1]
            val ny = height[i - w] - height[i + w]
            // On flat sand l is 0.86 plus noise, so red at warm=0 is about 236·0.86 ≈ 202.
            val l = (0.86f + 0.30f * nx + 0.40f * ny + noise[i]).coerceIn(0.55f, 1.12f)
            val r = ((236f + 8f * warm) * l).toInt().coerceIn(0, 255)
            val g = ((231f + 3f * warm) * l).toInt().coerceIn(0, 255)
            val b = ((222f - 6f * warm) * l).toInt().coerceIn(0, 255)
            pixels[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        // The offset y0*w+x0 and stride w match the field layout, so only the rect is copied.
        bitmap.setPixels(pixels, y0 * w + x0, w, x0, y0, x1 - x0 + 1, y1 - y0 + 1)
    }
    /** Re-shades the whole field with a new warm tint. */
    fun shadeAll(warm: Float) = shade(1, 1, w - 2, h - 2, warm)
    /** Relaxes heights toward their 4-neighbour average inside a disc and damps them. */
    fun smooth(cx: Float, cy: Float, r: Float) {
        val x0 = max(1, (cx - r).toInt()); val x1 = min(w - 2, (cx + r).toInt())
        val y0 = max(1, (cy - r).toInt()); val y1 = min(h - 2, (cy + r).toInt())
        for (y in y0..y1) for (x in x0..x1) {
            val d = hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()
            if (d < r) {
                val i = y * w + x
                // c runs from 0.30 at the centre to 0 at r. Damping then scales the centre by
                // 0.82.
                val c = 0.30f * (1f - d / r)
                val avg = (height[i - 1] + height[i + 1] + height[i - w] + height[i + w]) * 0.25f
                height[i] += (avg - height[i]) * c
                height[i] *= (1f - c * 0.6f)   // damp toward flat
            }
        }
    }
}
