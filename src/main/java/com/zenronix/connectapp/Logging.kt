/*
 * Defines a Throwable extension, logDetails, which ignores its receiver and returns null for every
 * throwable.
 */
package com.zenronix.connectapp

// MARK: - Throwable

fun Throwable.logDetails(): Throwable? {
    return null
}
