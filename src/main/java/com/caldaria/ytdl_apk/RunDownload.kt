/*
 * Runs one download through downloadAudio and reports only through the caller's MutableState
 * holders. It marks the download busy, then initializes and downloads on the IO dispatcher. On
 * success it refreshes the list and clears the URL; on failure it shows a shortened error.
 */
package com.caldaria.ytdl_apk

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runDownload(
    isDownloading: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    statusTitle: MutableState<String>,
    statusMessage: MutableState<String>,
    downloader: AudioDownloader,
    audioUrl: MutableState<String>,
    audioDirectory: File,
    audioFiles: MutableState<List<File>>
) {
    isDownloading.value = true
    isError.value = false
    statusTitle.value = "Bittikaivos käynnissä."
    statusMessage.value = "Kaivetaan ääntä internetin syvimmästä kellarista..."

    try {
        withContext(Dispatchers.IO) {
            // initialize comes first because downloadAudio does not call it.
            downloader.initialize()
            downloader.downloadAudio(
                url = audioUrl.value.trim()
            )
        }
        // Runs back on the caller's dispatcher after withContext returns, and uses the same file
        // filter as the screen.
        refreshFiles(audioDirectory, audioFiles)
        statusTitle.value = "Biisi purkissa!"
        statusMessage.value = "Korvat valmiiksi. Mestariteos on tallessa."
        audioUrl.value = ""
    } catch (error: Exception) {
        isError.value = true
        statusTitle.value = "Internet vastusti."
        // Show only the last non-blank line of the error message.
        statusMessage.value = error.message
            ?.lineSequence()
            ?.lastOrNull { it.isNotBlank() } ?: "Tuntematon virhe."
    } finally {
        // Clears the busy flag after success and failure alike.
        isDownloading.value = false
    }
}
