/*
 * Runs one model tick at a time for as long as the coroutine scope is active. Any non-cancellation
 * failure is stored in the shared state, a network failure also marks the frame offline until a
 * tick succeeds, and that state then decides how long to wait.
 */
package com.jallador.frame

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runPollLoop(model: FrameModel) {
    while (isActive) {
        val startedAt = SystemClock.elapsedRealtime()
        try {
            model.tick()
            model.state.update { it.copy(offlineSince = null) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            model.state.value = model.state.value.copy(error = failure.message, syncing = false, offlineSince = model.state.value.offlineSince ?: if (failure is IOException) System.currentTimeMillis() else null)
        }

        val state = model.state.value
        val downloadsPending = state.manifest?.items?.any { item ->
            item.downloadable && state.playlist.none { it.item.id == item.id }
        } == true
        if (downloadsPending) {
            // Downloadable items missing from the playlist are still pending: retry soon,
            // more slowly after an error.
            delay(if (state.error == null) 2000L else 5000L)
            continue
        }

        // Bound frames poll every 30 seconds, unbound ones every 3 seconds.
        val interval = if (state.bound) 30000L else 3000L
        // Tick time is subtracted from the interval. For example, a 1200 ms tick while bound waits
        // 28800 ms, and an overlong tick waits zero.
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        delay((interval - elapsed).coerceAtLeast(0L))
    }
}
