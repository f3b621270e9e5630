/*
 * Lets a Compose DisposableEffect undo a lifecycle registration by removing the given observer
 * from the owner's lifecycle when the effect is disposed.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts, so the observer stops
     * getting events from this owner.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
