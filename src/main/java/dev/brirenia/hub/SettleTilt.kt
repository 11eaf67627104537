/*
 * Suspends while the tilt springs home. A later animateTo or snapTo on tilt cancels it.
 */
package dev.brirenia.hub

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/** Spring the tilt offset back to level. */
internal suspend fun settleTilt(tilt: Animatable<Offset, AnimationVector2D>) {
    // Uses the default spring, starting from the current velocity.
    tilt.animateTo(Offset.Zero, spring())
}
