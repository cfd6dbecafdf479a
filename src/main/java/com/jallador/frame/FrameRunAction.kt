/*
 * Runs a suspending action and rethrows cancellation; any other failure's message becomes the
 * state error, with syncing left unchanged.
 */
package com.jallador.frame

import java.util.concurrent.CancellationException

internal suspend fun FrameModel.runAction(work: suspend () -> Unit) {
    try {
        work()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        state.value = state.value.copy(error = failure.message)
    }
}
