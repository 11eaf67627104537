/*
 * A key function that returns null for every item.
 */
package dev.brirenia.hub

private object AppItemDefaultKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
