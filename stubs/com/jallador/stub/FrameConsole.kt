/*
 * The host's part of the start command: no Android device can be had here, so the frame app's own
 * MainActivity runs under Robolectric, pointed through the frame's server setting (Api.setBaseUrl)
 * at the stub cloud service, which serves the library folder given in -Dframe.library. It reads
 * commands from standard input and answers what the screen shows:
 *   screen               the text and test tags on screen
 *   tap <tag or text>    a tap on the first node with that test tag, text or description
 *   type <tag or label> <text>   replaces the text of a text field
 *   wait <seconds>       lets that much time pass for the app and the server
 *   shot <file.png>      a picture of the window
 *   claim [code]         the family member's side of pairing, with the code on screen
 *   revoke               the service revokes this frame
 *   quit
 * Run by build/start.sh through JUnit, as Robolectric needs its runner.
 */
package com.jallador.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.Api
import com.jallador.frame.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
class FrameConsole {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val stub = StubServer(File(System.getProperty("frame.library")))
            .start(System.getProperty("frame.port", "0").toInt())
        println("Stub cloud service at ${stub.baseUrl}")
        Api(ApplicationProvider.getApplicationContext()).setBaseUrl(stub.baseUrl)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val words = (input.readLine() ?: break).trim().split(" ", limit = 3)
            try {
                when (words[0]) {
                    "" -> {}
                    "screen" -> screen().forEach(::println)
                    "tap" -> find(words.drop(1).joinToString(" ")).performClick()
                    "type" -> find(words[1]).performTextReplacement(words.getOrElse(2) { "" })
                    "wait" -> pass(Duration.ofMillis((words[1].toDouble() * 1000).toLong()))
                    "shot" -> scenario.onActivity { shot(it, File(words[1])) }
                    "claim" -> {
                        val code = words.getOrNull(1) ?: pairingCode()
                        if (code == null) println("No pairing code on screen.")
                        else println(stub.claim(code.replace(" ", ""))?.let { "The service answered: $it" } ?: "Claimed $code.")
                    }
                    "revoke" -> stub.revokeAll()
                    "quit" -> break
                    else -> println("Commands: screen, tap, type, wait, shot, claim, revoke, quit")
                }
            } catch (e: AssertionError) {
                println(e.message?.lineSequence()?.first())
            }
        }
        scenario.close()
        stub.stop()
    }

    private fun find(name: String) =
        rule.onAllNodes(hasTestTag(name) or hasText(name) or hasContentDescription(name)).also {
            if (it.fetchSemanticsNodes().isEmpty()) throw AssertionError("Nothing on screen is called $name.")
        }.onFirst()

    // The screen's nodes in drawing order, each as its test tag, text, field text and description.
    private fun screen(): List<String> {
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.TestTag)?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { "\"$it\"" },
                c.getOrNull(SemanticsProperties.EditableText)?.let { "field \"$it\"" },
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") { "($it)" },
            )
            if (parts.isNotEmpty()) lines += "  ".repeat(depth) + parts.joinToString(" ")
            node.children.forEach { walk(it, depth + if (parts.isEmpty()) 0 else 1) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
        return lines
    }

    // The pairing code stands right after the QR image, grouped in fours.
    private fun pairingCode() = screen().dropWhile { "(Scan to pair)" !in it }.drop(1).firstOrNull()
        ?.substringAfter('"')?.substringBefore('"')

    // Real time passes for the server and the app's network threads, while the main looper and
    // the Compose clock move on by the same amount.
    private fun pass(time: Duration) {
        repeat((time.toMillis() / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }
        rule.waitForIdle()
    }

    private fun shot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
