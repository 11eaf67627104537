package dev.brirenia.hub

private object AppItemDefaultKey : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
