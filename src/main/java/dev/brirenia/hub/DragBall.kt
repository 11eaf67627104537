package dev.brirenia.hub

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/** Moves [ball] by [delta], then nudges [tilt] the same way at 1/4 scale,
 *  capping the tilt length at 26 % of [ballR]. */
internal suspend fun dragBall(
    ball: Animatable<Offset, AnimationVector2D>,
    delta: Offset,
    tilt: Animatable<Offset, AnimationVector2D>,
    ballR: Float,
) {
    ball.snapTo(ball.value + delta)
    val t = tilt.value + delta * 0.25f
    val m = t.getDistance()
    // Example: ballR 40 gives maxT 10.4, so a tilt of length 20 is scaled by 0.52.
    val maxT = ballR * 0.26f
    // Scaling keeps the direction and sets the length to exactly maxT.
    tilt.snapTo(if (m > maxT) t * (maxT / m) else t)
}
