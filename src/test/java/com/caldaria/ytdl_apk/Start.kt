/*
 * Asserts nothing and only writes to standard output, so it passes whenever the activity launches
 * and its texts can be read.
 */
package com.caldaria.ytdl_apk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// The start (README), left out of the test run: launches MainActivity as a device would, prints
// the texts on its screen and, with NATIVE graphics (x86-64 Linux only), saves target/screen.png.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    /**
     * An empty rule is used because the activity is launched by hand through ActivityScenario
     * below.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        useStubNativeLibraries()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.moveToState(Lifecycle.State.RESUMED)
            println("MainActivity: ${scenario.state}")
            // With the unmerged tree, each text node stays separate even inside merged buttons. A
            // node's text parts are joined with spaces.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
            // Any other graphics mode ends the run after the text dump.
            if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, which the w411dp-h891dp
                // qualifiers set.
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                // The path resolves against the working directory, and the target folder must
                // already exist for the stream to open.
                File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved target/screen.png")
            }
        }
    }
}
