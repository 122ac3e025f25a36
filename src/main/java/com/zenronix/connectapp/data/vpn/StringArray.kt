/*
 * The same adapter for strings: libbox pulls the values one at a time through hasNext and next.
 */
package com.zenronix.connectapp.data.vpn

import io.nekohasekai.libbox.StringIterator

/** Hands a Kotlin iterator of strings to libbox. */
class StringArray(private val iterator: Iterator<String>) : StringIterator {
    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
