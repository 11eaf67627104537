/*
 * A moving particle with a random radius of 2 to 7, a phase below 6.28 and a rotation below 180.
 */
package dev.brirenia.hub

import kotlin.random.Random

internal class Dot(var x: Float, var y: Float, var vx: Float, var vy: Float) {
    val r = 2f + Random.nextFloat() * 5f
    val ph = Random.nextFloat() * 6.28f
    val rot = Random.nextFloat() * 180f
}
