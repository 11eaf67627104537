package dev.brirenia.hub

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/** Springs the ball back to the origin with a bouncy, fairly soft spring. */
internal suspend fun bounceBall(
    ball: Animatable<Offset, AnimationVector2D>,
) {
    // Damping 0.45 is below 1, so the ball overshoots the origin before settling.
    ball.animateTo(Offset.Zero, spring(0.45f, 320f))
}
