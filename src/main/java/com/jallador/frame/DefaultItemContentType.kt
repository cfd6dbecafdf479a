/*
 * Ignores its argument and always returns null.
 */
package com.jallador.frame

// Content type used when a lazy grid item provides none.
private object DefaultItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
