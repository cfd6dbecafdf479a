/*
 * Plays one cached MP4 muted and looping, with the system bars hidden, inside one of several view
 * or window arrangements chosen by intent boolean extras. The arrangements are a transparent
 * full-screen dialog above the player, an overlay view stacked over the player in one FrameLayout,
 * a Compose tree that hosts the player through AndroidView, or the bare player. onCreate first
 * checks the file name and that the file exists, then picks the PlayerView variant and builds the
 * layout. Only after that does it create the ExoPlayer and bind it to the view. onDestroy
 * dismisses the dialog and releases the player, and it allows for onCreate having thrown before
 * the player existed.
 */
package com.jallador.frame

import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.io.File

/**
 * Opts in to the Media3 calls in this class that are marked UnstableApi.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class WindowProbeActivity : ComponentActivity() {

    /**
     * Assigned only at the end of onCreate, so onDestroy checks isInitialized before it touches
     * this.
     */
    private lateinit var player: ExoPlayer
    /**
     * Non-null only in dialogOverlay mode. Cleared in onDestroy after dismissal.
     */
    private var overlayDialog: ComponentDialog? = null
    /**
     * Assigned before any layout branch runs, because every branch attaches this view.
     */
    lateinit var playerView: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the pixel format before any content is set. The default false keeps the window's
        // normal format.
        if (intent.getBooleanExtra("translucentWindow", false)) {
            window.setFormat(PixelFormat.TRANSLUCENT)
        }
        // A missing extra throws here, before the player exists, which is why onDestroy has its
        // guard.
        val file = intent.getStringExtra("file")
            ?: throw IllegalStateException("A synthetic cached file is required")
        // Only UUID-named clips inside the private playback directory are accepted
        require(file.matches(Regex("[a-f0-9-]{36}\\.mp4")))
        // The pattern allows only hex digits and hyphens before ".mp4", with no slash. For example
        // "../a.mp4" fails, so the file always resolves directly under filesDir/playback.
        val cacheFile = File(filesDir, "playback/$file")
        // Throws IllegalArgumentException if the path is missing or is a directory.
        require(cacheFile.isFile)

        // Only the exact value "surface" builds the view in code with the controller off. Any
        // other value, including null, inflates the layout resource.
        playerView = when (intent.getStringExtra("surface")) {
            "surface" -> PlayerView(this).apply { useController = false }
            else -> layoutInflater.inflate(R.layout.window_probe_player, null, false) as PlayerView
        }

        when {
            // The order of the when branches decides precedence: dialogOverlay beats overlay, and
            // overlay beats compose, when several flags are set.
            intent.getBooleanExtra("dialogOverlay", false) -> {
                setContentView(
                    FrameLayout(this).apply {
                        if (intent.getBooleanExtra("blackRoot", false)) setBackgroundColor(android.graphics.Color.BLACK)
                        addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }
                )
                val overlay = ComposeView(this).apply {
                    // This view lives in the dialog's window, not the activity's. Setting the
                    // activity as owner makes the composition follow the activity lifecycle, so
                    // DisposeOnViewTreeLifecycleDestroyed disposes it when the activity is
                    // destroyed.
                    setViewTreeLifecycleOwner(this@WindowProbeActivity)
                    setViewTreeSavedStateRegistryOwner(this@WindowProbeActivity)
                    setViewCompositionStrategy(
                        ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                    )
                    setContent {
                        Box(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
                            // With emptyCompose, the dialog holds only a transparent full-screen
                            // Box and no caption.
                            if (intent.getBooleanExtra("emptyCompose", false)) return@Box
                            Text(
                                "Synthetic rendering control",
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .background(Color.Black)
                                    .padding(12.dp),
                                color = Color.White
                            )
                        }
                    }
                }
                overlayDialog = ComponentDialog(this).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(overlay)
                    // Back cannot dismiss the dialog. Only onDestroy does.
                    setCancelable(false)
                    // A transparent background with no dimming lets the player in the activity
                    // window show through everywhere except the caption.
                    window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                    window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    show()
                    // The window is stretched to full screen after show(), then edge-to-edge
                    // layout and hidden bars are applied to the dialog's own window.
                    window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
                    WindowCompat.setDecorFitsSystemWindows(window!!, false)
                    // onWindowFocusChanged hides bars only on the activity window, so the dialog
                    // window needs its own call here.
                    WindowCompat.getInsetsController(window!!, window!!.decorView)
                        .hide(WindowInsetsCompat.Type.systemBars())
                }
            }
            intent.getBooleanExtra("overlay", false) -> {
                setContentView(
                    FrameLayout(this).apply {
                        if (intent.getBooleanExtra("blackRoot", false)) setBackgroundColor(android.graphics.Color.BLACK)
                        addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        // nativeOverlay builds the caption from plain Views. Otherwise the caption
                        // is a ComposeView.
                        val overlayView = if (intent.getBooleanExtra("nativeOverlay", false)) {
                            // This adds an extra empty ComposeView to the root, between the player
                            // and the overlay. Children added later draw on top.
                            if (intent.getBooleanExtra("emptyCompose", false)) {
                                // No owners are set explicitly. This view sits in the activity's
                                // content, where ComponentActivity's setContentView provides the
                                // lifecycle and saved-state owners on the decor view.
                                val compose = ComposeView(this@WindowProbeActivity).apply {
                                    setViewCompositionStrategy(
                                        ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                                    )
                                    setContent {
                                        Box(modifier = Modifier.fillMaxSize().background(Color.Transparent))
                                    }
                                }
                                addView(compose, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                            }
                            val caption = TextView(this@WindowProbeActivity).apply {
                                text = "Synthetic rendering control"
                                setTextColor(android.graphics.Color.WHITE)
                                setBackgroundColor(android.graphics.Color.BLACK)
                                textSize = 16f
                                gravity = android.view.Gravity.CENTER
                                // Converts 12dp to pixels and truncates. For example, density 2.75
                                // gives 33 px.
                                val inset = (12 * resources.displayMetrics.density).toInt()
                                setPadding(inset, inset, inset, inset)
                            }
                            // The caption is wrapped in a full-size FrameLayout so bottom-center
                            // gravity places it at the bottom of the screen.
                            FrameLayout(this@WindowProbeActivity).apply {
                                addView(
                                    caption,
                                    FrameLayout.LayoutParams(
                                        WRAP_CONTENT,
                                        WRAP_CONTENT,
                                        android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                                    )
                                )
                            }
                        } else {
                            ComposeView(this@WindowProbeActivity).apply {
                                // viewLayer renders the whole ComposeView into a hardware layer.
                                if (intent.getBooleanExtra("viewLayer", false)) {
                                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                }
                                setViewCompositionStrategy(
                                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                                )
                                setContent {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .then(
                                                if (intent.getBooleanExtra("offscreen", false)) {
                                                    Modifier.graphicsLayer {
                                                        compositingStrategy = CompositingStrategy.Offscreen
                                                    }
                                                } else {
                                                    Modifier
                                                }
                                            )
                                    ) {
                                        Text(
                                            "Synthetic rendering control",
                                            modifier = Modifier
                                                .align(Alignment.BottomCenter)
                                                .background(Color.Black)
                                                .padding(12.dp),
                                            color = Color.White
                                        )
                                    }
                                }
                            }
                        }
                        // Added after the player, so the overlay draws above it.
                        addView(overlayView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }
                )
            }
            intent.getBooleanExtra("compose", false) -> {
                // The factory returns the already-built playerView rather than creating one. The
                // Text comes later in the Box, so it draws over the video.
                setContent {
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                        AndroidView(
                            factory = { playerView },
                            modifier = Modifier.fillMaxSize()
                        )
                        Text(
                            "Synthetic rendering control",
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .background(Color.Black)
                                .padding(12.dp),
                            color = Color.White
                        )
                    }
                }
            }
            else -> setContentView(playerView)
        }
        // Applies in every mode, so the screen stays on while the clip loops.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        player = ExoPlayer.Builder(this).build()
        if (intent.getBooleanExtra("processedOutput", false)) {
            // Sets an empty effects list only when processedOutput is requested. No effect is
            // added.
            player.setVideoEffects(emptyList())
        }
        // The view is bound before prepare, so it is attached when the first frames are produced.
        playerView.player = player
        player.volume = 0f
        // REPEAT_MODE_ONE replays the single item forever. playWhenReady starts playback as soon
        // as prepare finishes buffering.
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(cacheFile)))
        player.prepare()
        player.playWhenReady = true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again each time the activity window regains focus. Only the activity
        // window is covered here.
        if (hasFocus) {
            WindowCompat.getInsetsController(window, window.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        overlayDialog?.dismiss()
        overlayDialog = null
        // If the player is initialized, playerView was assigned before it, so both are safe to use
        // here.
        if (::player.isInitialized) {
            // The view is detached before release so it no longer refers to a released player.
            playerView.player = null
            player.release()
        }
        super.onDestroy()
    }
}
