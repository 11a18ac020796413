/*
 * Launches MainActivity and waits until the welcome text is shown. It then lets the Compose clock
 * run one more second, draws the window's decor view into a bitmap and saves that bitmap as a PNG
 * under target.
 */
package com.mirovel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the default test run): starts the real
 * TimeFlowApplication and MainActivity in Robolectric, waits through the splash to Home and
 * writes what the window shows to target/home.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("欢迎来到 Timeflow", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Moves the test clock on by a second, so time-driven UI has advanced past the moment the
        // text first appeared before the capture.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The drawing runs on the UI thread. NATIVE graphics mode is what makes the canvas hold
        // real pixels.
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        // The path is relative to the working directory; mkdirs lets the first write succeed.
        File("target").mkdirs()
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: wrote target/home.png")
    }
}
