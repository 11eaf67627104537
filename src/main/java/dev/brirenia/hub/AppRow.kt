/*
 * Holds one app entry: its kind, link, install state and versions. Two derived flags say whether
 * an APK row needs installing or updating.
 */
package dev.brirenia.hub

import androidx.compose.ui.graphics.Color

data class AppRow(
    val key: String,
    val title: String,
    val icon: String,
    val color: Color,
    val kind: AppKind,
    val url: String?,
    val priv: Boolean = false,
    val installed: Boolean = false,
    val installedVersion: Long? = null,
    val latestVersion: Long? = null,
    val apkUrl: String? = null,
    val appPackage: String? = null,
) {
    val updateAvailable get() =
        kind == AppKind.APK && installed && latestVersion != null && installedVersion != null && latestVersion > installedVersion
    /**
     * For example, installedVersion 3 and latestVersion 5 with an apkUrl gives true. Any APK row
     * with an apkUrl that is not installed also gives true.
     */
    val needsAction get() = kind == AppKind.APK && apkUrl != null && (!installed || updateAvailable)
}
