package com.jallador.frame

import java.util.concurrent.CancellationException

/**
 * Runs one [FrameModel] action. Cancellation is never swallowed; any other failure lands on
 * state.error.
 */
internal class ActionRunner(private val work: suspend () -> Unit, private val model: FrameModel) {
    suspend fun run() {
        try {
            work()
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the action rather than landing on state.error.
            throw e
        } catch (e: Exception) {
            model.state.value = model.state.value.copy(error = e.message)
        }
    }
}
