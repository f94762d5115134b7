/*
 * Test helpers for running the app without a device or network. useStubNativeLibraries must run
 * before the app reads its native folder. tone makes the audio files, and serve publishes a folder
 * of them. The caller owns the returned server and must stop it.
 */
package com.caldaria.ytdl_apk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

// What a device and the video site give the app: the native library folder at stubs/ (as the
// installer would set it), audio made by Debian's ffmpeg, and a local HTTP server for the links.

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * This overwrites the shared applicationInfo, so it only affects code that reads nativeLibraryDir
 * afterwards. The path resolves against the working directory.
 */
fun useStubNativeLibraries() {
    context.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
}

/**
 * Writes one second of sine tone, and ffmpeg picks the container from the file's extension. -y
 * replaces an existing file. waitFor blocks until ffmpeg exits, and then the same File is
 * returned.
 */
fun tone(file: File): File = file.also {
    ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", it.path)
        .inheritIO().start().waitFor()
}

// Serves the files of dir with an audio Content-Type, as yt-dlp needs; a missing file is a 404.
fun serve(dir: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        val file = File(dir, exchange.requestURI.path)
        if (file.isFile) {
            // Every file that is not .mp3 is labelled audio/mp4, which covers the .m4a files the
            // tests serve.
            exchange.responseHeaders.add("Content-Type", if (file.extension == "mp3") "audio/mpeg" else "audio/mp4")
            // The exact length is declared before the body is written, so the reply has a fixed
            // length. use then closes the body stream.
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { file.inputStream().copyTo(it) }
        } else {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1)
        }
        exchange.close()
    }
    // Port 0 in the address lets the system choose a free port, so callers must read address.port
    // after this returns.
    start()
}
