/*
 * Hosts a full-screen frame whose root FrameLayout holds a Compose layer on top and, when needed,
 * a PlayerView inserted beneath it. onCreate starts the update model, builds the view tree and
 * calls renderFrame, which shows a splash for 1.2 seconds and then FrameApp. FrameApp receives
 * this activity so it can call obtainVideoView, attachVideo and detachVideo. When
 * legacyFrame(this) is true, one PlayerView is cached and reused, kept attached by detachVideo and
 * released only in onDestroy. System bars are hidden whenever the window gains focus.
 */
package com.jallador.frame

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import com.jallador.core.SkyzooTheme
import java.time.Clock
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    internal val softwareUpdates: FrameUpdateModel by viewModels()
    private lateinit var frameRoot: FrameLayout
    private lateinit var frameContent: ComposeView
    private var legacyVideoView: PlayerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The update model starts before any UI is built; viewModels() keeps the same instance
        // across configuration changes, so start() is called on it again when the activity is
        // recreated.
        softwareUpdates.start()
        frameRoot = FrameLayout(this).apply { setBackgroundColor(android.graphics.Color.BLACK) }
        frameContent = ComposeView(this).apply {
            // Keeps the composition alive until the view tree's lifecycle is destroyed, rather
            // than disposing it when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }
        frameRoot.addView(frameContent, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(frameRoot)
        renderFrame()
    }

    fun renderFrame(
        model: FrameModel? = null,
        clock: Clock? = null,
    ) {
        // Each call replaces the whole composition; callers may pass a FrameModel and Clock,
        // otherwise the activity-scoped FrameModel and a null clock are used.
        frameContent.setContent {
            val frameModel = model ?: viewModel<FrameModel>()
            // rememberSaveable keeps the flag across recreation, so the splash is not shown again
            // after the saved state is restored.
            var splashFinished by rememberSaveable { mutableStateOf(false) }
            SkyzooTheme(false) {
                if (splashFinished) {
                    FrameApp(this@MainActivity, frameModel, clock)
                } else {
                    // Show the brand splash briefly before the frame UI.
                    LaunchedEffect(Unit) {
                        // After 1,200 ms the flag flips, and the next recomposition replaces the
                        // splash with FrameApp.
                        delay(1_200)
                        splashFinished = true
                    }
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surface)
                            .testTag("frame.brand.splash"),
                        contentAlignment = Alignment.Center,
                    ) {
                    }
                }
            }
        }
    }

    internal fun obtainVideoView(): PlayerView {
        // With legacyFrame true, the first view created is cached and returned on every later
        // call; otherwise each call builds a new PlayerView.
        if (legacyFrame(this)) {
            legacyVideoView?.let { return it }
        }
        val view = if (legacyFrame(this)) LegacyPlayerView(this) else PlayerView(this)
        view.useController = false
        if (legacyFrame(this)) {
            legacyVideoView = view
        }
        return view
    }

    internal fun attachVideo(view: PlayerView) {
        // Attaching a view that is already here does nothing; a view held by another parent fails
        // the check with IllegalStateException.
        if (view.parent === frameRoot) return
        check(view.parent == null)
        // Index 0 places the video beneath frameContent, so the Compose layer draws on top of it.
        frameRoot.addView(view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    internal fun detachVideo(view: PlayerView) {
        // The cached legacy view is never removed here; it stays in frameRoot until onDestroy
        // clears its player and removes it.
        if (view !== legacyVideoView && view.parent === frameRoot) {
            frameRoot.removeView(view)
        }
    }

    // Kiosk mode: pins the frame in lock task mode.
    internal fun lockTask() = startLockTask()

    override fun onDestroy() {
        super.onDestroy()
        legacyVideoView?.let {
            it.player = null
            frameRoot.removeView(it)
        }
        legacyVideoView = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // Swiping from an edge shows the bars only briefly; hiding them again on each
                // focus gain restores full screen after another window took focus.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
