/*
 * Immutable value describing one hub entry, with a Compose colour and an optional link.
 */
package dev.brirenia.hub

import androidx.compose.ui.graphics.Color

/**
 * Trailing fields default to null or false, so callers may omit them.
 */
data class HubNode(
    val title: String,
    val icon: String,
    val url: String?,
    val live: Boolean,
    val color: Color,
    val appPackage: String? = null,
    val apkUrl: String? = null,
    val internal: String? = null,
    val priv: Boolean = false,
)
