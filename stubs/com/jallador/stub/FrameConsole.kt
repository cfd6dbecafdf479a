/*
 * The host's part of the start command: no Android device can be had here, so the frame app's own
 * MainActivity runs under Robolectric, pointed through the frame's server setting (Api.setBaseUrl)
 * at the stub cloud service, which serves the library folder given in -Dframe.library and, where
 * -Dframe.apk names one, publishes that APK as the frame's update (the activity's update model then
 * reads the stub's feed). It reads commands from standard input and answers what the screen shows:
 *   screen               the text, test tags, toggles and sliders on screen, Android's open dialogs,
 *                        what the app asks of the window in front (its screen brightness, the
 *                        requested orientation, lock task) and, while the probe is in front, its views
 *   tap <tag or text>    a tap on the first node with that test tag, text or description, brought
 *                        into view first in each scrolling container around it; "tap toggle 3" taps
 *                        the third toggle that screen lists
 *   slide <N> <value>    sets the Nth slider that screen lists to that value, as a drag would
 *   type <tag or label> <text>   replaces the text of a text field; a label with spaces is quoted:
 *                        type "Search by typing" lon
 *   wait <seconds>       lets that much time pass for the app and the server
 *   shot <file.png>      a picture of the window in front, with Android's open dialogs
 *   claim [code]         the family member's side of pairing, with the code on screen
 *   revoke               the service revokes this frame
 *   answer ok|cancel     answers the last screen the app opened for a result, as the user would
 *                        there: the installer installs or is cancelled, the "install unknown apps"
 *                        setting is allowed or left off
 *   time <HH:MM>         sets the open time picker to that time and confirms it
 *   probe [name=value …] starts WindowProbeActivity as `am start` would, with a synced clip as its
 *                        file and the extras given (true and false are booleans)
 *   back                 Android's back button, for the window in front
 *   quit
 * Each activity the app asks Android to start is printed, as the host would open it.
 * Run by build/start.sh through JUnit, as Robolectric needs its runner.
 */
package com.jallador.stub

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.Api
import com.jallador.frame.FrameUpdateClient
import com.jallador.frame.FrameUpdateModel
import com.jallador.frame.MainActivity
import com.jallador.frame.WindowProbeActivity
import java.io.File
import java.time.Duration
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
class FrameConsole {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var frame: ActivityController<MainActivity>
    private var probe: ActivityController<WindowProbeActivity>? = null

    @Test
    fun run() {
        val apk = System.getProperty("frame.apk", "").ifEmpty { null }?.let(::File)
        val stub = StubServer(File(System.getProperty("frame.library")), apk)
            .start(System.getProperty("frame.port", "0").toInt())
        println("Stub cloud service at ${stub.baseUrl}" + if (apk != null) ", publishing ${apk.name} at ${stub.feedUrl}" else "")
        Api(app).setBaseUrl(stub.baseUrl)
        hostFacts(app, apk)
        frame = Robolectric.buildActivity(MainActivity::class.java)
        // The activity's own update model, made on the stub's feed before onCreate asks viewModels() for it.
        if (apk != null) ViewModelProvider(frame.get(), viewModelFactory {
            initializer { FrameUpdateModel(app, FrameUpdateClient(app, stub.feedUrl.toHttpUrl())) }
        })[FrameUpdateModel::class.java]
        frame.setup()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = (input.readLine() ?: break).trim()
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ')) {
                    "" -> {}
                    "screen" -> screen().first.forEach(::println)
                    "tap" -> find(rest.removeSurrounding("\"")).shown().performClick()
                    "slide" -> find("slider " + rest.substringBefore(' ')).shown()
                        .performSemanticsAction(SemanticsActions.SetProgress) { it(rest.substringAfter(' ').toFloat()) }
                    "type" -> {
                        val quoted = rest.startsWith('"')
                        val label = if (quoted) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                        find(label).shown().performTextReplacement((if (quoted) rest.drop(1).substringAfter('"') else rest.substringAfter(' ', "")).removePrefix(" "))
                    }
                    "wait" -> pass(Duration.ofMillis((rest.toDouble() * 1000).toLong()))
                    "shot" -> shot(File(rest))
                    "claim" -> {
                        val code = rest.ifEmpty { null } ?: pairingCode()
                        if (code == null) println("No pairing code on screen.")
                        else println(stub.claim(code.replace(" ", ""))?.let { "The service answered: $it" } ?: "Claimed $code.")
                    }
                    "revoke" -> stub.revokeAll()
                    "answer" -> answer(rest == "ok")
                    "time" -> {
                        val picker = dialogs().filterIsInstance<TimePickerDialog>().lastOrNull() ?: throw AssertionError("No time picker is open.")
                        picker.updateTime(rest.substringBefore(':').toInt(), rest.substringAfter(':').toInt())
                        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    }
                    "probe" -> probe(rest.split(' ').filter { '=' in it })
                    "back" -> {
                        (probe ?: frame).get().onBackPressedDispatcher.onBackPressed()
                        if (probe?.get()?.isFinishing == true) closeProbe()
                    }
                    "quit" -> break
                    else -> println("Commands: screen, tap, slide, type, wait, shot, claim, revoke, answer, time, probe, back, quit")
                }
                rule.waitForIdle()
                opened()
            } catch (e: AssertionError) {
                println(e.message?.lineSequence()?.first())
            } catch (e: RuntimeException) {
                println(e.message ?: e.toString())
            }
        }
        closeProbe()
        frame.pause().stop().destroy()
        stub.stop()
    }

    // A toggle or slider by its number on screen, else the first node with that tag, text or
    // description; where the media layer clears a page's semantics, its nodes stand only in the
    // unmerged tree, and a touch there still reaches them.
    private fun find(name: String): SemanticsNodeInteraction {
        Regex("(toggle|slider) (\\d+)").matchEntire(name)?.let { number ->
            val listed = screen().let { if (number.groupValues[1] == "toggle") it.second else it.third }
            val id = listed.getOrNull(number.groupValues[2].toInt() - 1) ?: throw AssertionError("There is no $name on screen.")
            return rule.onNode(SemanticsMatcher(name) { it.id == id }, useUnmergedTree = true)
        }
        val matcher = hasTestTag(name) or hasText(name) or hasContentDescription(name)
        val nodes = rule.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: rule.onAllNodes(matcher, useUnmergedTree = true)
        if (nodes.fetchSemanticsNodes().isEmpty()) throw AssertionError("Nothing on screen is called $name.")
        return nodes.onFirst()
    }

    // Scrolls the node into view in each scrolling container around it, innermost first (a chip row
    // inside the scrolling page, say): performScrollTo scrolls the nearest one only, so each
    // container but the outermost is then scrolled into view in the next.
    private fun SemanticsNodeInteraction.shown() = apply {
        val containers = generateSequence(fetchSemanticsNode().parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.map { it.id }.toList()
        if (containers.isNotEmpty()) performScrollTo()
        containers.dropLast(1).forEach { id -> rule.onNode(SemanticsMatcher("scrolling container") { it.id == id }, useUnmergedTree = true).performScrollTo() }
    }

    // The screen's nodes in drawing order, each as its test tag, text, field text, description,
    // toggle state and slider value, then Android's open dialogs, what the app asks of the window in
    // front and, while the probe is in front, its views; with the node ids of the toggles and of
    // the sliders, numbered as listed.
    private fun screen(): Triple<List<String>, List<Int>, List<Int>> {
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        val toggles = mutableListOf<Int>()
        val sliders = mutableListOf<Int>()
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.TestTag)?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { "\"$it\"" },
                c.getOrNull(SemanticsProperties.EditableText)?.let { "field \"$it\"" },
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") { "($it)" },
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { toggles += node.id; "<toggle ${toggles.size} ${it.name.lowercase()}>" },
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.takeIf { SemanticsActions.SetProgress in c }
                    ?.let { sliders += node.id; "<slider ${sliders.size} ${it.current} in ${it.range.start}..${it.range.endInclusive}>" },
            )
            if (parts.isNotEmpty()) lines += "  ".repeat(depth) + parts.joinToString(" ")
            node.children.forEach { walk(it, depth + if (parts.isEmpty()) 0 else 1) }
        }
        // A window in front with no Compose content of its own leaves none to walk.
        runCatching { rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes() }.getOrDefault(emptyList()).forEach { walk(it, 0) }
        // Compose's own dialogs are windows too, whose nodes stand above.
        dialogs().filterNot { it.javaClass.name.startsWith("androidx.compose.") }.forEach { dialog ->
            val time = views(dialog.window!!.decorView).filterIsInstance<TimePicker>().firstOrNull()
            lines += "Android dialog ${dialog.javaClass.simpleName}" + (time?.let { " at %02d:%02d (time HH:MM sets it)".format(it.hour, it.minute) } ?: "")
        }
        // Orientations by ActivityInfo.SCREEN_ORIENTATION_* value from -1 (others as numbers); lock
        // task modes by ActivityManager.LOCK_TASK_MODE_*.
        (probe ?: frame).get().let { activity ->
            val brightness = activity.window.attributes.screenBrightness
            val orientation = listOf("unspecified", "landscape", "portrait").getOrElse(activity.requestedOrientation + 1) { "${activity.requestedOrientation}" }
            // Robolectric keeps the lock task mode in the ActivityManager of the activity that started it: the frame's.
            val lockTask = listOf("off", "on", "pinned")[(frame.get().getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState]
            lines += "${activity.javaClass.simpleName} window: screen brightness ${if (brightness < 0) "system ($brightness)" else brightness}, requested orientation $orientation, lock task $lockTask"
        }
        probe?.get()?.let { activity ->
            lines += "In front: WindowProbeActivity, ${activity.intent.extras?.keySet()?.sorted()?.joinToString { "$it=${activity.intent.extras!!.get(it)}" }}"
            fun view(view: View, depth: Int) {
                lines += "  ".repeat(depth) + "${view.javaClass.simpleName} ${view.width}x${view.height}" +
                    if (view is PlayerView) if (view.player != null) " with a player" else " without a player" else ""
                if (view is ViewGroup && view !is PlayerView) (0 until view.childCount).forEach { view(view.getChildAt(it), depth + 1) }
            }
            view(activity.requireViewById(android.R.id.content), 1)
        }
        return Triple(lines, toggles, sliders)
    }

    // The pairing code stands right after the QR image, grouped in fours.
    private fun pairingCode() = screen().first.dropWhile { "(Scan to pair)" !in it }.drop(1).firstOrNull()
        ?.substringAfter('"')?.substringBefore('"')

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    // Each activity the app asked Android to start since the last command.
    private fun opened() {
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { intent ->
            println("The app asks Android to open " + listOfNotNull(intent.action, intent.component?.className, intent.data?.let { "data $it" }, intent.type?.let { "type $it" }).joinToString(", "))
        }
    }

    // The user's answer on the last screen the app opened for a result: "ok" installs the update,
    // or allows installing unknown apps in that setting; otherwise they back out.
    private fun answer(ok: Boolean) {
        val activity = shadowOf(frame.get())
        // Robolectric hands the newest start first; plain starts have no request code.
        val asked = generateSequence { activity.nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }?.intent
            ?: throw AssertionError("No screen the app opened waits for an answer.")
        if (ok && asked.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(asked, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    // The probe comes to the front with the first synced clip; the frame goes to the background.
    private fun probe(extras: List<String>) {
        val clip = File(app.filesDir, "playback").listFiles().orEmpty().firstOrNull { it.extension == "mp4" }
            ?: throw AssertionError("No video is synced yet.")
        val intent = Intent(app, WindowProbeActivity::class.java).putExtra("file", clip.name)
        extras.forEach {
            val value = it.substringAfter('=')
            if (value == "true" || value == "false") intent.putExtra(it.substringBefore('='), value.toBoolean()) else intent.putExtra(it.substringBefore('='), value)
        }
        closeProbe()
        probe = Robolectric.buildActivity(WindowProbeActivity::class.java, intent).setup()
        frame.pause().stop()
    }

    private fun closeProbe() {
        val closing = probe ?: return
        probe = null
        closing.pause().stop().destroy()
        frame.restart().resume()
    }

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

    // The window in front, with Android's open dialogs centred over it.
    private fun shot(file: File) {
        val view = (probe ?: frame).get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        dialogs().map { it.window!!.decorView }.forEach {
            canvas.save()
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}

// The host's facts that Robolectric can't give: the installed app is signed with certificate (by
// default apk's signer), an update downloaded from apk has that file's package facts (Robolectric
// can't read an APK's signers), and the app's files folder reports this machine's real total and
// free bytes.
internal fun hostFacts(app: Application, apk: File? = null, certificate: ByteArray? = null) {
    if (apk != null) {
        val packages = shadowOf(app.packageManager)
        val release = release(apk)
        val signer = Signature(signer(apk))
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(certificate?.let(::Signature) ?: signer)
        packages.setPackageArchiveInfo(File(app.filesDir, "app-updates/download.part").path, PackageInfo().apply {
            packageName = release.text("packageName"); versionName = release.text("version"); longVersionCode = release.text("versionCode").toLong()
            signatures = arrayOf(signer); applicationInfo = ApplicationInfo().apply { minSdkVersion = release.text("minimumSdk").toInt() }
        })
    }
    val disk = app.filesDir
    val block = ShadowStatFs.BLOCK_SIZE
    ShadowStatFs.registerStats(disk, (disk.totalSpace / block).toInt(), (disk.freeSpace / block).toInt(), (disk.usableSpace / block).toInt())
}
