/*
 * Adapts an item-based content type function to index lookups.
 */
package com.jallador.frame

// Maps a lazy grid index to the content type of the item at that position.
private class ItemContentTypeLookup(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * A null result from contentType is passed straight through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
