package net.cydadex.tvmovieplayer.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.audio.AudioCapabilities

class DolbyCapabilityDetector(
    private val context: Context,
) {
    fun detect(): TvMediaCapabilities {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // If the capability lookup throws, detection uses the library defaults instead of failing.
        val audioCapabilities = runCatching {
            AudioCapabilities.getCapabilities(context, audioAttributes, null)
        }.getOrDefault(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
        val hdrTypes = readSupportedHdrTypes()

        return TvMediaCapabilities(
            audioCapabilities.supportsEncoding(C.ENCODING_AC3),
            audioCapabilities.supportsEncoding(C.ENCODING_E_AC3),
            audioCapabilities.supportsEncoding(C.ENCODING_E_AC3_JOC),
            audioCapabilities.supportsEncoding(C.ENCODING_AC4),
            audioCapabilities.supportsEncoding(C.ENCODING_DTS),
            audioCapabilities.supportsEncoding(C.ENCODING_DTS_HD),
            HDR_TYPE_DOLBY_VISION in hdrTypes,
            HDR_TYPE_HDR10 in hdrTypes,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                HDR_TYPE_HDR10_PLUS in hdrTypes,
        )
    }

    private fun readSupportedHdrTypes(): IntArray {
        // If there is no display service or default display, the array is empty and every HDR flag
        // is false.
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return IntArray(0)
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return IntArray(0)
        // From API 34 the HDR types come from the current display mode; older versions use the
        // deprecated HdrCapabilities.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            display.mode?.supportedHdrTypes ?: IntArray(0)
        } else {
            @Suppress("DEPRECATION")
            display.hdrCapabilities?.supportedHdrTypes ?: IntArray(0)
        }
    }

    private companion object {
        /**
         * These match the HDR_TYPE_* values in Display.HdrCapabilities.
         */
        const val HDR_TYPE_DOLBY_VISION = 1
        const val HDR_TYPE_HDR10 = 2
        const val HDR_TYPE_HDR10_PLUS = 4
    }
}
