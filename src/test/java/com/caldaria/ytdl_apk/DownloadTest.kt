/*
 * Exercises the download path three ways against the local server: through the Compose screen,
 * through AudioDownloader directly, and through runDownload with plain state holders. Each case
 * uses a working m4a link, a working mp3 link and a link that answers 404. Before every test,
 * setUp builds a fresh temp folder of generated tones and a new server on a new port. tearDown
 * stops that server. Saved files end up in the app's filesDir/audio folder, which the audio getter
 * resolves anew on each use.
 */
package com.caldaria.ytdl_apk

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DownloadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var site: HttpServer
    private val audio get() = File(context.filesDir, "audio")

    @Before fun setUp() {
        useStubNativeLibraries()
        val dir = Files.createTempDirectory("site").toFile()
        tone(File(dir, "tone.m4a"))
        tone(File(dir, "beat.mp3"))
        site = serve(dir)
    }

    /**
     * stop(0) closes the server at once, without waiting for open exchanges.
     */
    @After fun tearDown() = site.stop(0)

    /**
     * The port comes from the running server, so links can only be built after setUp has run.
     */
    private fun link(name: String) = "http://127.0.0.1:${site.address.port}/$name"

    private fun downloadFromScreen(link: String, status: String) {
        rule.onNode(hasSetTextAction()).performTextInput(link)
        rule.onNodeWithText("↓  Pistä biitti talteen").performScrollTo().performClick()
        // The busy label is checked right after the click. waitUntil then polls for up to 60 s
        // until the status text appears, whether it reports success or failure.
        rule.onNodeWithText("Taikuus käynnissä...").assertExists()
        rule.waitUntil(60_000) { rule.onAllNodes(hasText(status)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun screenSavesM4aAndMp3LinksAsM4aAndListsThem() {
        // Both formats are expected to be saved as m4a named "title [id].m4a", with the served
        // base name as both parts. For example, beat.mp3 becomes "beat [beat].m4a".
        for ((name, saved) in listOf("tone.m4a" to "tone [tone].m4a", "beat.mp3" to "beat [beat].m4a")) {
            downloadFromScreen(link(name), "Biitti pussissa: $saved")
            // A successful save clears the link field.
            rule.onNode(hasSetTextAction()).assert(!hasText(link(name)))
            rule.onNodeWithText(saved).performScrollTo()
            assertTrue(File(audio, saved).length() > 0)
        }
        rule.onNodeWithText("2 ääniaarretta").assertExists()
        // The mp3 download leaves no .mp3 file beside the converted m4a.
        assertFalse(File(audio, "beat [beat].mp3").exists())
    }

    @Test fun screenKeepsTheLinkAndShowsYtDlpsErrorOnFailure() {
        downloadFromScreen(link("missing.m4a"), "Ei nyt onnistunut. Katso loki.")
        rule.onNodeWithText("HTTP Error 404", substring = true).assertExists()
        // On failure the link stays in the field and the button is enabled again, so the user can
        // retry.
        rule.onNode(hasSetTextAction()).assert(hasText(link("missing.m4a")))
        rule.onNodeWithText("↓  Pistä biitti talteen").assertIsEnabled()
    }

    @Test fun downloadHandsOnProgressAndReturnsTheSavedFileAlsoWhenDownloadedBefore() {
        val lines = mutableListOf<String>()
        // Wrapped in a lambda so the same call can run twice. The second run hits a file that is
        // already saved and must still return it.
        val download = { runBlocking { AudioDownloader(context).download(link("tone.m4a"), audio) { _, line -> lines += line } } }
        val first = download()
        assertEquals(File(audio, "tone [tone].m4a"), first)
        assertTrue(lines.any { it.startsWith("[download]") })
        assertEquals(first, download())
    }

    @Test fun runDownloadSavesThenShowsTheLastLineOfAnError() {
        val busy = mutableStateOf(false)
        val isError = mutableStateOf(false)
        val title = mutableStateOf("")
        val message = mutableStateOf("")
        val url = mutableStateOf(link("tone.m4a"))
        val files = mutableStateOf(emptyList<File>())
        // runDownload reports only through the state holders, which the test reads after each
        // blocking run.
        val run = { runBlocking { runDownload(busy, isError, title, message, AudioDownloader(context), url, audio, files) } }

        run()
        assertEquals("Biisi purkissa!", title.value)
        // files holds the rescanned folder, here only the one saved tone.
        assertEquals(listOf(File(audio, "tone [tone].m4a")), files.value)
        assertEquals("", url.value)

        url.value = link("missing.m4a")
        run()
        assertEquals("Internet vastusti.", title.value)
        assertTrue(isError.value)
        // message.value is also passed as the failure text, so a wrong message is printed in full.
        assertTrue(message.value, message.value.startsWith("ERROR:") && "404" in message.value)
        assertEquals(link("missing.m4a"), url.value)
        assertFalse(busy.value)
    }

    @Test fun downloadAudioRefusesABlankLink() {
        // A link of only spaces counts as blank and is refused before any download starts.
        val error = assertThrows(IllegalArgumentException::class.java) { AudioDownloader(context).downloadAudio("  ") }
        assertEquals("Anna ladattavan median URL-osoite.", error.message)
    }
}
