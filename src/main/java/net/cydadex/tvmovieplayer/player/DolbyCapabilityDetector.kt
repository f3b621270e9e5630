/*
 * Builds a TvMediaCapabilities snapshot of which Dolby and DTS audio encodings and which HDR types
 * the device reports support for. Audio support comes from Media3 AudioCapabilities queried with
 * movie-playback attributes. HDR support comes from the HDR types reported by the default display.
 * Each call to detect queries both sources afresh.
 */
package net.cydadex.tvmovieplayer.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.Display.HdrCapabilities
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
        // If the capability query throws, Media3's default capabilities are used, so detection
        // itself does not fail.
        val audioCapabilities = runCatching {
            AudioCapabilities.getCapabilities(context, audioAttributes, null)
        }.getOrDefault(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
        val hdrTypes = readSupportedHdrTypes()

        // HDR10+ is also gated on API 29, the level at which its HdrCapabilities constant exists.
        return TvMediaCapabilities(
            supportsAc3 = audioCapabilities.supportsEncoding(C.ENCODING_AC3),
            supportsEac3 = audioCapabilities.supportsEncoding(C.ENCODING_E_AC3),
            supportsDolbyAtmos = audioCapabilities.supportsEncoding(C.ENCODING_E_AC3_JOC),
            supportsAc4 = audioCapabilities.supportsEncoding(C.ENCODING_AC4),
            supportsDts = audioCapabilities.supportsEncoding(C.ENCODING_DTS),
            supportsDtsHd = audioCapabilities.supportsEncoding(C.ENCODING_DTS_HD),
            supportsDolbyVision = HdrCapabilities.HDR_TYPE_DOLBY_VISION in hdrTypes,
            supportsHdr10 = HdrCapabilities.HDR_TYPE_HDR10 in hdrTypes,
            supportsHdr10Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                HdrCapabilities.HDR_TYPE_HDR10_PLUS in hdrTypes,
        )
    }

    /**
     * Every failure path yields an empty array, which makes every HDR flag false. On API 34 and
     * later the types are read from the current display mode. Older versions use the deprecated
     * display-level HdrCapabilities.
     */
    private fun readSupportedHdrTypes(): IntArray {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return IntArray(0)
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return IntArray(0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            display.mode?.supportedHdrTypes ?: IntArray(0)
        } else {
            @Suppress("DEPRECATION")
            display.hdrCapabilities?.supportedHdrTypes ?: IntArray(0)
        }
    }
}
