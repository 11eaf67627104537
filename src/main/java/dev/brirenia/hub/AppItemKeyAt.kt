/*
 * Maps a list index to the key of that item, using the given key function.
 */
package dev.brirenia.hub

private class AppItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
