/*
 * Shows one Compose screen where a pasted link is downloaded as audio through AudioDownloader into
 * filesDir/audio, and saved files are listed and played with MediaPlayer. YTDLapkApp keeps all
 * screen state as remembered Compose state. The busy flag, status text, subtitle text and error
 * flag drive the status card. The file list is filled by refreshFiles at start-up, after each
 * successful download and from the refresh button. Only one MediaPlayer is held at a time. Every
 * stop goes through stopPlayback, and the effect object releases the player when the screen leaves
 * composition.
 */
package com.caldaria.ytdl_apk

import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing is turned on before the content is set. The Scaffold padding
        // applied inside YTDLapkApp keeps the content clear of the system bars.
        enableEdgeToEdge()
        setContent {
            YTDLapkApp()
        }
    }
}

/**
 * Dark palette of opaque ARGB literals. The Surface value shares its name with the Material
 * Surface composable. Calls such as Surface(...) resolve to the composable, and bare references
 * such as color = Surface resolve to this color.
 */
val Background = Color(0xFF101216)
val Surface = Color(0xFF1C2025)
private val SurfaceLight = Color(0xFF282D33)
val Accent = Color(0xFFC8F568)
val MainText = Color(0xFFF4F4F1)
val MutedText = Color(0xFFA7ABB0)
private val ErrorColor = Color(0xFFFF8A80)

// Newest first; unfinished ".part" downloads are skipped.
internal fun refreshFiles(audioDirectory: File, audioFiles: MutableState<List<File>>) {
    // listFiles gives null when the folder is missing or unreadable, and orEmpty turns that into
    // an empty list. Extensions are compared in lower case, so Song.M4A is kept. Song.m4a.part has
    // the extension "part" and fails both checks.
    audioFiles.value = audioDirectory.listFiles()
        ?.filter { file ->
            file.isFile &&
                file.extension.lowercase(Locale.ROOT) in setOf("m4a", "mp3", "opus", "ogg", "webm", "mp4") &&
                !file.name.endsWith(".part", ignoreCase = true)
        }
        ?.sortedByDescending { it.lastModified() }
        .orEmpty()
}

/**
 * Only urlText uses rememberSaveable, so it alone survives activity recreation. The status texts,
 * file list and player start again from their defaults.
 */
@Composable
fun YTDLapkApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context and built from applicationContext, so the downloader keeps the application
    // context and not the activity.
    val downloader = remember(context) { AudioDownloader(context.applicationContext) }

    // Same folder name as AudioDownloader's private constant, so the list shows what both download
    // paths save. Calling mkdirs here lets listFiles find the folder before the first download.
    val outputDir = remember(context) {
        File(context.filesDir, "audio").apply { mkdirs() }
    }

    var urlText by rememberSaveable { mutableStateOf("") }
    var isBusy by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("Kaikki kunnossa.") }
    var subtitleText by remember { mutableStateOf("Koneisto odottaa seuraavaa mestariteosta.") }
    var hasError by remember { mutableStateOf(false) }
    // Kept as the state object, and not only as a delegate, so it can be passed to the top-level
    // refreshFiles.
    val audioFilesState = remember { mutableStateOf<List<File>>(emptyList()) }
    val audioFiles by audioFilesState
    var nowPlaying by remember { mutableStateOf<String?>(null) }
    // Held as a state object so PlayerDisposeEffect can release and clear the same player this
    // screen uses.
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var mediaPlayer by mediaPlayerState

    // One file filter serves this screen and runDownload.
    fun refreshFiles() = refreshFiles(outputDir, audioFilesState)

    // Releasing before nulling means a released player is never kept. Clearing nowPlaying removes
    // both the now-playing card and the row highlight.
    fun stopPlayback() {
        mediaPlayer?.release()
        mediaPlayer = null
        nowPlaying = null
    }

    // Stops any current player first, so only one track plays. prepare is synchronous, so an
    // unreadable file throws here and lands in the catch. The player and file name are stored only
    // after start succeeds.
    fun playAudio(file: File) {
        try {
            stopPlayback()
            val player = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                prepare()
                // When the track ends, this releases the player and clears nowPlaying, so the row
                // returns to its idle look.
                setOnCompletionListener {
                    stopPlayback()
                }
                start()
            }
            mediaPlayer = player
            nowPlaying = file.name
            statusText = "Nyt soi."
            subtitleText = "Korvasi ovat virallisesti työllistetty."
            hasError = false
        } catch (error: Exception) {
            // The failure path resets playback and shows the exception message, or a fallback text
            // when the message is null.
            stopPlayback()
            statusText = "Soitin meni lakkoon."
            subtitleText = error.message ?: "Tuntematon toistovirhe."
            hasError = true
        }
    }

    // Keyed on Unit, so it runs once on first composition and fills the list from disk.
    LaunchedEffect(Unit) { refreshFiles() }

    // The effect is set up once. Its dispose releases any player still held when YTDLapkApp leaves
    // composition.
    DisposableEffect(Unit) { PlayerDisposeEffect(mediaPlayerState) }

    Scaffold(containerColor = Background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Header row: logo and title on the left, version label on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Accent,
                    ) {
                        Text("☕", modifier = Modifier.padding(10.dp), fontSize = 22.sp)
                    }
                    Text("YTDLapk", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, color = MainText)
                }
                Text("v0.2", fontSize = 12.sp, color = MutedText)
            }

            Spacer(Modifier.height(6.dp))

            Text(
                text = "Internetistä\nkorviin.",
                fontSize = 38.sp,
                lineHeight = 42.sp,
                fontWeight = FontWeight.ExtraBold,
                color = MainText,
            )

            Text(
                text = "Koska hiljaisuus on yliarvostettua.",
                fontSize = 14.sp,
                color = MutedText,
            )

            // Input card: link field, fixed option chips, download button and, while busy, a
            // progress bar.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = Surface,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("SYÖTÄ LINKKI", fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, color = MutedText)

                    OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("YouTube-linkki") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = MainText,
                            unfocusedTextColor = MainText,
                            focusedBorderColor = Accent,
                            unfocusedBorderColor = SurfaceLight,
                            cursorColor = Accent,
                        ),
                    )

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        InfoChip("PARAS ÄÄNI")
                        InfoChip("M4A")
                    }

                    // The button is enabled only for a non-blank link while no download runs, so
                    // two downloads never overlap.
                    Button(
                        onClick = {
                            scope.launch {
                                // State is set before the suspend call, so the button disables and
                                // the bar appears at once.
                                isBusy = true
                                hasError = false
                                statusText = "Haetaan korviin toimitettavaa biittiä..."
                                subtitleText = "Tämä voi viedä hetken, älä sulje appia."

                                // download moves to the IO dispatcher itself. runCatching turns
                                // any thrown error, such as a failed yt-dlp run or missing output,
                                // into onFailure.
                                runCatching {
                                    // Each progress line replaces the subtitle, cut to 190
                                    // characters. The numeric progress value is ignored.
                                    downloader.download(
                                        url = urlText,
                                        outputDir = outputDir,
                                    ) { _, line -> subtitleText = line.take(190) }
                                }.onSuccess { file ->
                                    statusText = "Biitti pussissa: ${file.name}"
                                    subtitleText = "Löytyy äänivarastosta."
                                    urlText = ""
                                    hasError = false
                                    // Runs only on success. The new file is the newest, so it
                                    // appears at the top of the list.
                                    refreshFiles()
                                }.onFailure { error ->
                                    statusText = "Ei nyt onnistunut. Katso loki."
                                    // The whole message is shown here. runDownload keeps only the
                                    // last line of the message instead.
                                    subtitleText = error.message ?: "Tuntematon virhe."
                                    hasError = true
                                }
                                // Reached after either outcome because runCatching does not
                                // rethrow, so the button is enabled again.
                                isBusy = false
                            }
                        },
                        enabled = urlText.isNotBlank() && !isBusy,
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Accent,
                            contentColor = Background,
                            disabledContainerColor = SurfaceLight,
                            disabledContentColor = MutedText,
                        ),
                    ) {
                        Text(if (isBusy) "Taikuus käynnissä..." else "↓  Pistä biitti talteen", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }

                    // Indeterminate bar shown while busy. Download progress appears only as text
                    // in the subtitle.
                    if (isBusy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Accent, trackColor = SurfaceLight)
                    }
                }
            }

            // Status card for whatever texts were last written by a download, playback or stop.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = Surface,
            ) {
                Row(
                    modifier = Modifier.padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // hasError picks both the mark and the subtitle color. A path that changes the
                    // status but not the flag keeps the old color.
                    Text(if (hasError) "!" else "✓", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = if (hasError) ErrorColor else Accent)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(statusText, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = MainText)
                        Text(subtitleText, fontSize = 13.sp, color = if (hasError) ErrorColor else MutedText)
                    }
                }
            }

            // List header with the file count and a manual refresh.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Äänivarasto", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = MainText)
                    Text("${audioFiles.size} ääniaarretta", fontSize = 13.sp, color = MutedText)
                }
                // A manual refresh picks up files added or removed while the screen is open.
                OutlinedButton(
                    onClick = { refreshFiles() },
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, SurfaceLight),
                ) {
                    Text("⟳ Päivitä", color = MainText)
                }
            }

            // Placeholder shown when the filter finds no audio files.
            if (audioFiles.isEmpty()) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Surface) {
                    Text(
                        text = "Pussi on vielä tyhjä.\nLiitä YouTube-linkki yllä ja pistä biittiä talteen.",
                        modifier = Modifier.padding(22.dp),
                        color = MutedText,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // Rows follow the order from refreshFiles, newest first. A row counts as playing
                // when its name equals nowPlaying. Names are unique within the one folder, so at
                // most one row matches.
                audioFiles.forEach { file ->
                    val isPlaying = nowPlaying == file.name
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the playing row stops it. Tapping any other row switches
                                // playback to that file.
                                if (isPlaying) {
                                    stopPlayback()
                                    statusText = "Hiljaisuus palasi."
                                    subtitleText = "Toisto pysäytetty."
                                } else {
                                    playAudio(file)
                                }
                            },
                        shape = RoundedCornerShape(18.dp),
                        color = if (isPlaying) SurfaceLight else Surface,
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Surface(shape = RoundedCornerShape(12.dp), color = SurfaceLight) {
                                Text("♪", modifier = Modifier.padding(12.dp), fontSize = 20.sp)
                            }
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(file.name, color = MainText, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 14.sp)
                                // Bytes are converted to mebibytes with two decimals, so 5,242,880
                                // bytes shows as 5.00 MB. format uses the default locale, so the
                                // decimal mark may be a comma.
                                Text("%.2f MB".format(file.length() / 1024.0 / 1024.0), color = MutedText, fontSize = 12.sp)
                            }
                            Text(if (isPlaying) "■" else "▶", color = Accent, fontSize = 22.sp)
                        }
                    }
                }
            }

            // Shown only while a track is loaded. Its button does the same as tapping the playing
            // row.
            if (nowPlaying != null) {
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Accent) {
                    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("NYT SOI", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Background)
                        // orEmpty is needed because a delegated var cannot be smart-cast after the
                        // null check above.
                        Text(nowPlaying.orEmpty(), color = Background, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Button(
                            onClick = { stopPlayback(); statusText = "Hiljaisuus palasi."; subtitleText = "Toisto pysäytetty." },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Background, contentColor = Accent),
                        ) { Text("▮▮ Pysäytä") }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            Text(
                text = "YTDLapk — musiikkia ilman turhaa vakavuutta.",
                fontSize = 11.sp,
                color = MutedText,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * Static label chip. It only names the fixed request options and changes nothing.
 */
@Composable
private fun InfoChip(label: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = SurfaceLight) {
        Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Accent, letterSpacing = 0.7.sp)
    }
}
