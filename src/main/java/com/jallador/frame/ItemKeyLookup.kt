/*
 * Looks up the item at the index and applies the key function to it.
 */
package com.jallador.frame

// Maps a lazy grid index to the key of the item at that position.
private class ItemKeyLookup(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
