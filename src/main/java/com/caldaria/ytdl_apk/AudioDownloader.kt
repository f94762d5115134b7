/*
 * Wraps yt-dlp and FFmpeg to fetch the best audio of one URL, convert it to M4A and save it in a
 * folder. Both public calls go through execute, which checks the URL, makes the folder, builds the
 * request and passes progress lines on. download calls initialize itself and returns the saved
 * file; downloadAudio does not, so its caller must call initialize first.
 */
package com.caldaria.ytdl_apk

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.YoutubeDLResponse
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AudioDownloader(
    private val context: Context
) {
    fun initialize() {
        YoutubeDL.getInstance().init(context)
        FFmpeg.getInstance().init(context)
    }

    /**
     * Saves into filesDir/audio, the folder the main screen lists, and drops progress. The text it
     * returns is fixed, because a failure leaves execute by exception.
     */
    fun downloadAudio(url: String): String {
        execute(url, File(context.filesDir, AUDIO_DIRECTORY_NAME)) { _, _ -> }
        return "Lataus onnistui!"
    }

    // Init and the same request run off the main thread; yt-dlp prints the saved file's path last.
    suspend fun download(url: String, outputDir: File, onProgress: (Float, String) -> Unit): File =
        withContext(Dispatchers.IO) {
            initialize()
            // last throws when the output has no non-blank line, so download fails rather than
            // returning a made-up file.
            File(execute(url, outputDir, onProgress).out.lines().last { it.isNotBlank() })
        }

    private fun execute(url: String, audioDirectory: File, onProgress: (Float, String) -> Unit): YoutubeDLResponse {
        require(url.isNotBlank()) { "Anna ladattavan median URL-osoite." }

        // exists is checked first because mkdirs returns false for a folder that is already there,
        // which would otherwise raise the error.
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
            // The name is the title cut to 150 bytes plus the video id, such as "Song
            // [abc123].m4a" after conversion, placed inside audioDirectory.
            addOption(
                "-o",
                File(audioDirectory, "%(title).150B [%(id)s].%(ext)s").absolutePath
            )
            // Prints the final file's path; --no-quiet keeps the progress lines that --print hides.
            addOption("--print", "after_move:filepath")
            addOption("--no-quiet")
        }

        return YoutubeDL.getInstance().execute(request) { progress, _, line -> onProgress(progress, line) }
    }

    companion object {
        private const val AUDIO_DIRECTORY_NAME = "audio"
    }
}
