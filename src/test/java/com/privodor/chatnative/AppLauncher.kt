package com.privodor.chatnative

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: does the host's part for the app. Android creates AYWApplication and MainActivity
 * from the manifest against the stub server; this waits for the first screen, prints its texts
 * and, where native graphics load, saves a picture of it to target/start-screen.png.
 * Run by build-support/start.sh; not part of the test suite.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    init {
        StubServer.ensureStarted()
    }

    @Test
    fun start() {
        composeRule.waitUntil(20_000) { screenTexts().isNotEmpty() }
        composeRule.mainClock.advanceTimeBy(1_000)
        composeRule.waitForIdle()
        println("== First screen (server ${BuildConfig.BASE_URL}) ==")
        screenTexts().forEach { println(it) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = composeRule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Saved target/start-screen.png ==")
        }
    }

    /** Texts of every window, the activity's and any dialog's. */
    private fun screenTexts(): List<String> =
        composeRule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap { texts(it) }
}
