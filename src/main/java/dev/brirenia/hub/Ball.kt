/*
 * A movable circle with a radius, a seed and a cached bitmap; cx and cy start at x and y.
 */
package dev.brirenia.hub

import android.graphics.Bitmap

internal class Ball(var x: Float, var y: Float, var vx: Float = 0f, var vy: Float = 0f, val r: Float, val seed: Long) {
    var bmp: Bitmap? = null
    var cx = x
    var cy = y
}
