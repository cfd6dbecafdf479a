package com.jallador.frame

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs [FrameModel.tick] for as long as [scope] is active. A failed tick is recorded on the
 * state instead of ending the loop, and the wait before the next tick is shortened by the time
 * the tick took. Cancellation passes straight through so the loop still stops with its scope.
 */
internal class TickLoop(private val model: FrameModel) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // Monotonic clock, so wall-clock changes do not skew the wait.
            val start = SystemClock.elapsedRealtime()
            try {
                model.tick()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope ends the loop instead of being recorded as an
                // error.
                throw e
            } catch (e: Exception) {
                model.state.value = model.state.value.copy(error = e.message, syncing = false)
            }
            // Poll slowly once bound, quickly while waiting to be paired.
            val interval = if (model.state.value.bound) 30000 else 3000
            // Subtracts the tick's own time from the wait: a 4000 ms tick while bound waits 26000
            // ms. A tick longer than the interval gives zero, so the next starts at once.
            delay((interval - (SystemClock.elapsedRealtime() - start)).coerceAtLeast(0))
        }
    }
}
