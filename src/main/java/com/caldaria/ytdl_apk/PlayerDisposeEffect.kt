/*
 * Releases the screen's MediaPlayer and clears its state holder when the composition effect is
 * disposed.
 */
package com.caldaria.ytdl_apk

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposeEffect(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        playerState.value = null
    }
}
