/*
 * An item placed at a fixed point, with a kind, a seed, a scale and a cached bitmap.
 */
package dev.brirenia.hub

import android.graphics.Bitmap

internal class Feature(val kind: String, val x: Float, val y: Float, val seed: Long, val scale: Float) {
    var bmp: Bitmap? = null
}
