/*
 * Lets a Compose DisposableEffect clear the keep-screen-on flag from a window when the effect is
 * disposed.
 */
package net.cydadex.tvmovieplayer.ui.player

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagsDisposable(
    private val window: Window?,
) : DisposableEffectResult {
    /**
     * A null window makes this do nothing.
     */
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
