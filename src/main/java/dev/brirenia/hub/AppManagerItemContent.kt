/*
 * Renders one row of an app-manager lazy list: a coloured circle with the row's icon, a title, a
 * status line built from the row's kind, install state and versions, and an optional pill-shaped
 * action button. A row is locked, shown dimmed with a padlock, when it is privileged and no signed
 * value was passed in. The shared busyKey and progress states link the rows. While busyKey holds
 * any key, every row's button is disabled, and the row whose key matches shows progress as a
 * percentage. Clicks are handed to appRowClick together with those states.
 */
package dev.brirenia.hub

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class AppManagerItemContent(
    private val items: List<AppRow>,
    private val signed: String?,
    private val busyKey: MutableState<String?>,
    private val progress: MutableIntState,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val r = items[i]
        // Any non-null signed value unlocks privileged rows; for example, priv true with signed
        // null gives locked.
        val locked = r.priv && signed == null
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locked rows get a faint circle (alpha 0.25 instead of 0.85).
            Box(
                Modifier
                    .size(38.dp)
                    .background(
                        r.color.copy(alpha = if (locked) 0.25f else 0.85f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) { Text(r.icon, color = fg, fontSize = 17.sp) }
            Column(
                Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                Text(
                    r.title + if (locked) "  🔒" else "",
                    color = if (locked) muted else fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                val sub =
                    when (r.kind) {
                        AppKind.BUILTIN -> "built-in · part of the hub app"
                        AppKind.PWA -> if (r.installed) "PWA · installed · auto-updates" else "PWA · not installed"
                        AppKind.APK ->
                            when {
                                // For example, latestVersion "2.1" gives "APK · not installed ·
                                // v2.1 available", while a null latestVersion drops the suffix.
                                !r.installed -> "APK · not installed" + (r.latestVersion?.let { " · v$it available" } ?: "")
                                // updateAvailable is tested before the null-latestVersion case, so
                                // an installed app with an update always shows both versions.
                                r.updateAvailable -> "APK · v${r.installedVersion} → v${r.latestVersion} available"
                                r.latestVersion == null -> "APK · v${r.installedVersion}"
                                else -> "APK · v${r.installedVersion} · up to date"
                            }
                    }
                // Green marks rows that need attention: an update is available, or a PWA or APK is
                // not installed.
                Text(
                    sub,
                    color = if (r.updateAvailable || (!r.installed && r.kind != AppKind.BUILTIN)) liveGreen else muted,
                    fontSize = 11.sp,
                )
            }
            val action: String? =
                when {
                    // Tested first, so the busy row shows its progress (for example 42 becomes
                    // "42%") in place of any other label.
                    busyKey.value == r.key -> "${progress.intValue}%"
                    r.kind == AppKind.BUILTIN -> null
                    r.kind == AppKind.PWA -> if (r.installed) "open" else "install"
                    // Reached only by APK rows, because the earlier branches return for BUILTIN
                    // and PWA.
                    r.needsAction -> if (r.installed) "update" else "install"
                    r.kind == AppKind.APK && r.installed -> "open"
                    else -> null
                }
            if (action != null) {
                // Emphasized buttons get a teal background with bg-coloured text; others get a
                // faint white pill with muted text.
                val emphasized = r.needsAction || (r.kind == AppKind.PWA && !r.installed)
                Text(
                    action,
                    color = if (emphasized) bg else muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier =
                        Modifier
                            .background(
                                if (emphasized) teal else Color.White.copy(alpha = 0.06f),
                                RoundedCornerShape(20.dp),
                            ).clickable(enabled = busyKey.value == null) {
                                // appRowClick returns a function, which is invoked immediately by
                                // the trailing ().
                                appRowClick(r, context, scope, busyKey, progress)()
                            }.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }
    }
}
