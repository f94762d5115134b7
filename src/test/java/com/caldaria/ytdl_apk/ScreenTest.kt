/*
 * Checks the main screen offline: the audio list, its rescan button and playback. put writes files
 * of a chosen size and age straight into filesDir/audio. The screen only lists them after a tap on
 * ⟳ Päivitä. Playback runs on Robolectric's ShadowMediaPlayer. Its static duration provider,
 * create listener and error table are set before the first tap, so every player the screen makes
 * is recorded in order.
 */
package com.caldaria.ytdl_apk

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * setLength makes a file of exactly that many bytes without writing content. The timestamp is
     * moved back by whole minutes to fix the sort order.
     */
    private fun put(name: String, bytes: Long, minutesOld: Int) = File(context.filesDir, "audio/$name").apply {
        RandomAccessFile(this, "rw").use { it.setLength(bytes) }
        setLastModified(System.currentTimeMillis() - minutesOld * 60_000L)
    }

    private fun text(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring)

    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    @Test fun opensWithHeaderEmptyLibraryAndBlankLinkDisabled() {
        text("YTDLapk").assertExists()
        text("Kaikki kunnossa.").assertExists()
        text("0 ääniaarretta").assertExists()
        text("Pussi on vielä tyhjä.", substring = true).assertExists()
        text("↓  Pistä biitti talteen").assertIsNotEnabled()
    }

    @Test fun listsOnlyAudioNewestFirstWithSizesAndRescans() {
        val names = listOf("new.m4a", "b.MP3", "c.opus", "d.ogg", "e.webm", "old.mp4")
        // File i gets (i+1)×524,288 bytes and is i+1 minutes old. So new.m4a is 0.50 MB and
        // newest, while old.mp4 is 6×524,288 = 3,145,728 bytes = 3.00 MB and oldest.
        names.forEachIndexed { i, name -> put(name, (i + 1) * 524_288L, i + 1) }
        // The .part and .txt files are the newest of all, yet must not appear, since only audio
        // extensions count.
        put("half.m4a.part", 10, 0)
        put("notes.txt", 10, 0)
        tap(text("⟳ Päivitä"))

        text("6 ääniaarretta").assertExists()
        val tops = names.map { text(it).fetchSemanticsNode().boundsInRoot.top }
        // Sorted tops must equal the given order, which proves newest-first listing. The list
        // includes the upper-case .MP3.
        assertEquals(tops.sorted(), tops)
        text("0.50 MB").assertExists()
        text("3.00 MB").assertExists()
        text("half.m4a.part").assertDoesNotExist()
        text("notes.txt").assertDoesNotExist()

        put("later.m4a", 1, 0)
        // A file added later stays hidden until the next rescan.
        text("7 ääniaarretta").assertDoesNotExist()
        tap(text("⟳ Päivitä"))
        text("7 ääniaarretta").assertExists()
        text("later.m4a").assertExists()
    }

    @Test fun playsStopsAtTapButtonAndEndAndReleasesOnDestroy() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player reports 3000 ms of media, and each new shadow is collected, so
        // players.last() is always the latest player.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        put("a.m4a", 1, 0)
        val broken = put("b.m4a", 1, 1)
        // Giving b.m4a to a player throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.absolutePath), IOException("rikki"))
        tap(text("⟳ Päivitä"))
        // Index 0 is used because while playing, the name shows twice: in its row and in the
        // now-playing panel.
        val row = { rule.onAllNodesWithText("a.m4a")[0] }
        fun play() {
            tap(row())
            text("Nyt soi.").assertExists()
            text("NYT SOI").assertExists()
            text("■").assertExists()
            assertEquals(2, rule.onAllNodesWithText("a.m4a").fetchSemanticsNodes().size)
        }
        fun assertStopped() {
            text("NYT SOI").assertDoesNotExist()
            text("■").assertDoesNotExist()
            // The END state means the player was released, not only paused.
            assertEquals(ShadowMediaPlayer.State.END, players.last().state)
        }

        play()
        // Tapping the playing row again stops it.
        tap(row())
        text("Hiljaisuus palasi.").assertExists()
        assertStopped()

        play()
        tap(text("▮▮ Pysäytä"))
        text("Hiljaisuus palasi.").assertExists()
        assertStopped()

        play()
        // Advancing the looper by 3.5 s passes the 3000 ms duration, so completion fires.
        // waitForIdle lets Compose redraw.
        ShadowLooper.idleMainLooper(3500, MILLISECONDS)
        rule.waitForIdle()
        assertStopped()

        tap(text("b.m4a"))
        text("Soitin meni lakkoon.").assertExists()
        // The exception's own message is shown under the error title.
        text("rikki").assertExists()
        text("NYT SOI").assertDoesNotExist()

        play()
        // Destroying the activity must release a player that is still playing.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }
}
