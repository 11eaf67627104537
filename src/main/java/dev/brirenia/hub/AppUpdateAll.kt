/*
 * Downloads and installs the APK of each pending row, one at a time. It publishes the current row
 * key and the download progress through shared Compose state, then clears the busy key once the
 * loop ends.
 */
package dev.brirenia.hub

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class AppUpdateAll(private val pending: List<AppRow>, private val context: Context, private val busyKey: MutableState<String?>, private val progress: MutableIntState) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        for (row in pending) {
            busyKey.value = row.key
            progress.intValue = 0
            // Any exception for one row is swallowed, so the loop goes on to the next row.
            try { installApk(context, downloadApk(context, row.apkUrl!!, "update-${row.key}.apk") { progress.intValue = it }) } catch (_: Exception) {}
        }
        busyKey.value = null
    }
}
