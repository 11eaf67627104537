package dev.brirenia.hub

import androidx.compose.ui.graphics.Color

/** Theme tokens. */
data class HubTheme(
    val key: String, val label: String,
    val bg: Color, val fg: Color, val muted: Color,
    val accent: Color, val dot: Color, val link: Color,
)
