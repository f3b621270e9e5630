/*
 * Turns Media3 format fields into short display strings for audio codecs, channel layouts,
 * bitrates, video HDR kinds and subtitle types. Every function is a pure mapping with no shared
 * state. The two badge functions take a whole Format and combine the lower-level helpers, so an
 * audio badge is its codec label followed by a channel layout when one applies.
 */
package net.cydadex.tvmovieplayer.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import java.util.Locale

object CodecLabelFormatter {
    /**
     * The first matching branch wins, so DTS-HD must stay above DTS because a codecs string such
     * as "dtshd" also contains "dts".
     */
    fun formatAudioCodecLabel(mimeType: String?, codecs: String?, channelCount: Int): String {
        // Null inputs become empty strings, so the MIME comparisons fail and only codec substrings
        // or the fallback can match.
        val mime = mimeType?.lowercase(Locale.ROOT) ?: ""
        val codec = codecs?.lowercase(Locale.ROOT) ?: ""

        return when {
            mime == MimeTypes.AUDIO_E_AC3_JOC || codec.contains("ec+3") || codec.contains("joc") -> "Dolby Atmos"
            mime == MimeTypes.AUDIO_E_AC3 || codec.contains("ec-3") || codec.contains("eac3") -> "Dolby Digital+"
            mime == MimeTypes.AUDIO_AC3 || codec.contains("ac-3") || codec.contains("ac3") -> "Dolby Digital"
            mime == MimeTypes.AUDIO_AC4 || codec.contains("ac-4") || codec.contains("ac4") -> "Dolby AC-4"
            mime == MimeTypes.AUDIO_TRUEHD || codec.contains("mlp") || codec.contains("truehd") -> "Dolby TrueHD"
            mime == MimeTypes.AUDIO_DTS_HD || codec.contains("dtshd") || codec.contains("dts-hd") -> "DTS-HD"
            mime == MimeTypes.AUDIO_DTS || mime == MimeTypes.AUDIO_DTS_X || codec.contains("dts") -> "DTS"
            mime == MimeTypes.AUDIO_AAC || codec.contains("mp4a") -> "AAC"
            mime == MimeTypes.AUDIO_FLAC -> "FLAC"
            mime == MimeTypes.AUDIO_OPUS -> "Opus"
            mime == MimeTypes.AUDIO_VORBIS -> "Vorbis"
            mime == MimeTypes.AUDIO_MPEG -> "MP3"
            // Any raw PCM subtype matches by prefix. Anything else falls back to the MIME subtype
            // in capitals, so "audio/alac" gives "ALAC", while an empty MIME type gives "AUDIO".
            mime.startsWith("audio/raw") || mime == MimeTypes.AUDIO_WAV -> "PCM"
            else -> mime.substringAfter('/').uppercase(Locale.ROOT)
                .ifBlank { "AUDIO" }
        }
    }

    /**
     * Common counts map to speaker layouts, so 6 gives "5.1". Other counts from 3 to 16 show as,
     * for example, "4ch". Zero, negatives such as Format.NO_VALUE, and counts above 16 return null
     * so callers can omit channels.
     */
    fun formatChannels(channelCount: Int): String? {
        return when (channelCount) {
            1 -> "1.0"
            2 -> "2.0"
            6 -> "5.1"
            8 -> "7.1"
            in 3..16 -> "${channelCount}ch"
            else -> null
        }
    }

    fun formatBitrate(bitrate: Int): String? {
        if (bitrate <= 0) return null
        // Integer division truncates, so 1,536,000 bps becomes 1536 kbps and prints "1.5 Mbps",
        // while 999,999 bps prints "999 kbps".
        val kbps = bitrate / 1000
        return if (kbps >= 1000) {
            String.format(Locale.US, "%.1f Mbps", kbps / 1000.0)
        } else {
            "$kbps kbps"
        }
    }

    fun formatVideoHdrLabel(mimeType: String?, codecs: String?, colorTransfer: Int): String {
        val mime = mimeType?.lowercase(Locale.ROOT) ?: ""
        val codec = codecs?.lowercase(Locale.ROOT) ?: ""
        return when {
            // Dolby Vision is checked first, by MIME type or codec prefix, so a Dolby Vision
            // stream keeps that label even when its transfer is PQ.
            mime == MimeTypes.VIDEO_DOLBY_VISION || codec.startsWith("dvhe") || codec.startsWith("dvh1") || codec.startsWith("dav1") || codec.startsWith("dvav") -> "Dolby Vision"
            colorTransfer == C.COLOR_TRANSFER_ST2084 -> "HDR10"
            colorTransfer == C.COLOR_TRANSFER_HLG -> "HLG"
            else -> "SDR"
        }
    }

    fun formatSubtitleType(mimeType: String?, codecs: String?): String {
        // Unknown MIME types fall back to the codecs string in capitals, and then to "SUB" if that
        // is null or blank.
        return when (mimeType?.lowercase(Locale.ROOT) ?: "") {
            MimeTypes.TEXT_VTT -> "VTT"
            MimeTypes.APPLICATION_SUBRIP -> "SRT"
            MimeTypes.TEXT_SSA -> "ASS"
            MimeTypes.APPLICATION_TTML -> "TTML"
            MimeTypes.APPLICATION_TX3G -> "TX3G"
            MimeTypes.APPLICATION_PGS -> "PGS"
            MimeTypes.APPLICATION_VOBSUB -> "VobSub"
            MimeTypes.APPLICATION_DVBSUBS -> "DVB"
            else -> codecs?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: "SUB"
        }
    }

    fun formatAudioFormatBadge(format: Format): String {
        val codec = formatAudioCodecLabel(format.sampleMimeType, format.codecs, format.channelCount)
        val channels = formatChannels(format.channelCount)
        // Atmos is shown without a channel suffix, whereas E-AC-3 with 6 channels gives "Dolby
        // Digital+ 5.1".
        return if (channels != null && codec != "Dolby Atmos") "$codec $channels" else codec
    }

    fun formatVideoFormatBadge(format: Format): String {
        // A missing colorInfo becomes NO_VALUE, which matches neither PQ nor HLG, so the label is
        // SDR unless Dolby Vision matches.
        val colorTransfer = format.colorInfo?.colorTransfer ?: Format.NO_VALUE
        return formatVideoHdrLabel(format.sampleMimeType, format.codecs, colorTransfer)
    }
}
