/*
 * Sets one item's downloaded byte count against its declared total in the shared transfer map.
 */
package com.jallador.frame

import com.jallador.core.ManifestItem

// Updates only one item's progress so concurrent chunk callbacks cannot erase
// another active transfer's progress when they publish through StateFlow.
internal fun FrameModel.recordTransfer(item: ManifestItem, bytes: Long) {
    while (true) {
        val current = state.value
        val updated = current.copy(transfers = current.transfers + (item.id to FrameTransfer(bytes, item.bytes!!)))
        // If another writer changed the state after it was read, the whole read-copy-compare cycle
        // repeats.
        if (state.compareAndSet(current, updated)) return
    }
}
