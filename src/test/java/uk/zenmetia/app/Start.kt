/*
 * When run, it optionally signs an account in with a trial, launches the app and waits until the
 * view model is idle and a root node exists. It then walks the semantics tree level by level and
 * prints each node's texts and bracketed content descriptions. Last, it copies the window's pixels
 * into a bitmap and writes it as a PNG. Native graphics mode makes the screenshot hold real
 * pixels, and the fixed qualifiers give a 411x891 dp screen.
 */
package uk.zenmetia.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): MainActivity under Robolectric, with the stand-ins from stubs/.
 * -Dstart.email=ADDRESS signs that account in (with a trial) before the start. It prints the texts
 * on the screen and saves a screenshot to target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start : AppTestBase() {
    @Test fun start() {
        // A missing or blank property skips the sign-in and leaves the app signed out.
        System.getProperty("start.email")?.takeIf { it.isNotBlank() }?.let { signIn(it).trial() }
        launch()
        compose.waitUntil(15_000) { !vm().state.value.busy && compose.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // Each level is the children of the whole previous level, and an empty level ends the
        // sequence. For a root with children a and b, where a has child c, the levels are [root],
        // [a, b], [c], so the order is root, a, b, c.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { n ->
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
                }
        }
        println("== The screen shows ==")
        texts.forEach { println("  $it") }
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The copy is asynchronous. Idling the main looper lets it finish before the bitmap is
            // saved.
            PixelCopy.request(activity.window, bitmap, { }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            // The relative path resolves against the test's working directory.
            val file = File("target/start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${file.absolutePath} ==")
        }
    }
}
