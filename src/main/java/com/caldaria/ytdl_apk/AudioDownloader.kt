package com.caldaria.ytdl_apk

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File

class AudioDownloader(
    private val context: Context
) {
    fun initialize() {
        YoutubeDL.getInstance().init(context)
        FFmpeg.getInstance().init(context)
    }

    fun downloadAudio(url: String): String {
        require(url.isNotBlank()) { "Anna ladattavan median URL-osoite." }

        val audioDirectory = File(context.filesDir, AUDIO_DIRECTORY_NAME)
        // Create the folder only when missing; if creation fails, stop before yt-dlp runs.
        if (!audioDirectory.exists() && !audioDirectory.mkdirs()) {
            error("Äänitiedostojen kansiota ei voitu luoda.")
        }

        val request = YoutubeDLRequest(url.trim()).apply {
            addOption("-f", "bestaudio")
            addOption("-x")
            addOption("--audio-format", "m4a")
            addOption("--audio-quality", "0")
            addOption("--no-playlist")
            addOption("--trim-filenames", "150")
            // Title is cut to 150 bytes and the video id is appended, so different videos with the
            // same title get different file names.
            addOption(
                "-o",
                File(audioDirectory, "%(title).150B [%(id)s].%(ext)s").absolutePath
            )
        }

        // Blocks until yt-dlp finishes; failures arrive only as exceptions.
        YoutubeDL.getInstance().execute(request)

        return "Lataus onnistui!"
    }

    companion object {
        private const val AUDIO_DIRECTORY_NAME = "audio"
    }
}
