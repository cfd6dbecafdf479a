/*
 * Polls for a newer release, downloads it on request and publishes every step as one
 * FrameUpdateState StateFlow. start runs one long-lived loop that first cleans up old files, then
 * wakes each minute and calls check once nextCheck has passed. check and upgrade share the
 * operation job, so only one runs at a time. ready keeps a downloaded file across checks, so a
 * later check of the same release still reports READY. consumeInstall and installProblem clear the
 * emitted file once it has been handled.
 */
package com.jallador.frame

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FrameUpdateModel(app: Application, private val client: FrameUpdateClient) : AndroidViewModel(app) {

    constructor(app: Application) : this(app, FrameUpdateClient(app))

    private val mutable = MutableStateFlow(FrameUpdateState())
    val state: StateFlow<FrameUpdateState> = mutable.asStateFlow()

    /**
     * Shared by check and upgrade; while it is active, a second call of either returns without
     * doing anything.
     */
    private var operation: Job? = null
    private var loop: Job? = null
    /**
     * Cleared when a check finds a different release or a download fails.
     */
    private var ready: File? = null
    /**
     * Deadline on the elapsedRealtime clock; 0 makes the first loop pass check at once.
     */
    private var nextCheck = 0L

    fun start() {
        // A second start call does nothing, so only one loop ever runs.
        if (loop != null) return
        loop = viewModelScope.launch {
            withContext(Dispatchers.IO) { client.cleanup(BuildConfig.VERSION_CODE.toLong()) }
            while (isActive) {
                // elapsedRealtime is monotonic, so changing the wall clock does not move the
                // schedule.
                if (SystemClock.elapsedRealtime() >= nextCheck) check()
                delay(DueCheck)
            }
        }
    }

    fun check() {
        if (operation?.isActive == true) return
        operation = viewModelScope.launch {
            val previous = mutable.value
            mutable.value = previous.copy(
                phase = UpdatePhase.CHECKING,
                error = null,
                installRequest = null
            )
            try {
                val release = client.latest()
                // Version code of the installed build
                val current = BuildConfig.VERSION_CODE.toLong()
                // For example, code 17 is newer than 16; code 16 gives CURRENT and a null release.
                val newer = release.code > current
                // The release is compared with the one in the previous state; an unchanged release
                // keeps its downloaded file valid.
                if (release != previous.release) ready = null
                val phase = when {
                    !newer -> UpdatePhase.CURRENT
                    ready != null -> UpdatePhase.READY
                    else -> UpdatePhase.AVAILABLE
                }
                // Replaces the whole state, so downloaded and error reset, and installRequest stays
                // null even when ready is set.
                mutable.value = FrameUpdateState(
                    phase = phase,
                    release = if (newer) release else null,
                    checkedAt = System.currentTimeMillis()
                )
                // After a successful check, the next one is due six hours later.
                nextCheck = SystemClock.elapsedRealtime() + SuccessfulInterval
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Keeps the previous release, so a failed check does not hide an update already
                // found.
                mutable.value = previous.copy(
                    phase = if (ready != null) UpdatePhase.READY else UpdatePhase.ERROR,
                    error = if (error is IOException) {
                        "Couldn't check for updates. Check Wi-Fi and try again."
                    } else {
                        error.message ?: "Couldn't check for updates. Try again."
                    },
                    installRequest = null
                )
                // After a failure, the loop retries in fifteen minutes.
                nextCheck = SystemClock.elapsedRealtime() + FailedInterval
            }
        }
    }

    fun upgrade() {
        if (operation?.isActive == true) return
        // Downloads only when the last check stored a newer release.
        val release = mutable.value.release ?: return
        operation = viewModelScope.launch {
            mutable.value = mutable.value.copy(
                phase = UpdatePhase.DOWNLOADING,
                error = null,
                installRequest = null
            )
            try {
                // Progress is written on the main thread; once bytes equals release.bytes, the
                // phase shows VERIFYING until download returns.
                val file = client.download(release) { bytes ->
                    withContext(Dispatchers.Main.immediate) {
                        mutable.value = mutable.value.copy(
                            phase = if (bytes == release.bytes) {
                                UpdatePhase.VERIFYING
                            } else {
                                UpdatePhase.DOWNLOADING
                            },
                            downloaded = bytes
                        )
                    }
                }
                ready = file
                // The only place a file is published for installing.
                mutable.value = mutable.value.copy(
                    phase = UpdatePhase.READY,
                    installRequest = file
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ready = null
                mutable.value = mutable.value.copy(
                    phase = UpdatePhase.ERROR,
                    error = if (error is IOException) {
                        "Couldn't download the update. Check Wi-Fi and try again."
                    } else {
                        error.message ?: "Couldn't download the update. Try again."
                    }
                )
            }
        }
    }

    fun consumeInstall() {
        mutable.value = mutable.value.copy(installRequest = null)
    }

    /**
     * consumeInstall runs first, so the message is applied on top of the cleared state.
     */
    fun installProblem(message: String) {
        consumeInstall()
        mutable.value = mutable.value.copy(error = message)
    }

    private companion object {
        /**
         * Only how often the loop wakes; real checks follow the two intervals below.
         */
        const val DueCheck = 60_000L
        const val SuccessfulInterval = 6 * 60 * 60_000L
        const val FailedInterval = 15 * 60_000L
    }
}
