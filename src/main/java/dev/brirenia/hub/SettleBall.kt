/*
 * Suspends until the ball has sprung home or the animation is interrupted.
 */
package dev.brirenia.hub

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/** Springs the ball back to the origin. */
internal suspend fun settleBall(ball: Animatable<Offset, AnimationVector2D>) {
    // Uses the default spring, unlike bounceBall's custom one.
    ball.animateTo(Offset.Zero, spring())
}
