/*
 * Same motion as settleTilt: suspends until tilt springs to zero or is interrupted.
 */
package dev.brirenia.hub

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/** Springs the tilt offset back to zero. */
internal suspend fun settleTiltAtRest(tilt: Animatable<Offset, AnimationVector2D>) {
    // Uses the default spring parameters, matching settleTilt.
    tilt.animateTo(Offset.Zero, spring())
}
