package dev.brirenia.hub

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class AppRowAction(private val row: AppRow, private val context: Context, private val scope: CoroutineScope, private val busyKey: MutableState<String?>, private val progress: MutableIntState) : () -> Unit {

    override fun invoke() {
        appManagerScreenAct(context, scope, busyKey, progress, row)
    }
}

/** The action of a row's button: the same as a tap on the row in AppManagerScreen. */
fun appRowClick(row: AppRow, context: Context, scope: CoroutineScope, busyKey: MutableState<String?>, progress: MutableIntState): () -> Unit =
    AppRowAction(row, context, scope, busyKey, progress)
