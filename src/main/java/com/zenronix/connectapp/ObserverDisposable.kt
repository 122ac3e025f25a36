/*
 * Lets a Compose DisposableEffect detach a lifecycle observer when the effect leaves composition.
 */
package com.zenronix.connectapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches only from the given owner's lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
