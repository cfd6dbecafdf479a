/*
 * Tracks a playback position over an ordered list of ids: the current id, ids queued as new, a
 * resume point and back and forward stacks. update replaces the list and keeps or picks the
 * current id. advance replays the forward stack first, then queued ids, then the resume point, a
 * random pick or the next id in order. previous and select move through the stacks.
 */
package com.jallador.core

class PlaybackOrder(private var value: PlaybackPosition = PlaybackPosition()) {
    val current: String? get() = value.current
    fun snapshot() = value.copy(ids = value.ids.toList(), pending = value.pending.toList())
    fun reset() { value = PlaybackPosition() }

    fun update(incoming: List<String>, newMemoriesFirst: Boolean = true): String? {
	val ids = incoming.distinct()
	if (ids.isEmpty()) return null.also { reset() }
	if (value.ids.isEmpty()) {
	    value = PlaybackPosition(ids, ids.first())
	    return current
	}
	// New ids are queued after earlier pending ones, keeping only those still present; old [a,b],
	// incoming [a,b,c] gives pending [c].
	val pending = if (newMemoriesFirst) (value.pending + ids.filterNot(value.ids::contains)).distinct().filter(ids::contains) else emptyList()
	// Next id after current in the old order that still survives in the incoming list.
	val oldNext = successor(value.ids, value.current) { it in ids }
	var resume = value.resume?.takeIf(ids::contains)
	val selected = when {
	    value.current in ids -> value.current
	    pending.isNotEmpty() -> {
		// Remember where regular playback continues once new items are shown
		if (resume == null) resume = oldNext
		pending.first()
	    }
	    oldNext != null -> oldNext
	    else -> ids.first()
	}
	// The selected id leaves pending; history keeps only surviving ids, at most 100.
	value = PlaybackPosition(ids, selected, pending.filterNot { it == selected }, resume, value.history.filter(ids::contains).takeLast(100), value.future.filter(ids::contains))
	return selected
    }

    fun advance(
	shuffle: Boolean = false,
	newMemoriesFirst: Boolean = true,
	choose: (List<String>) -> String = { it.random() }
    ): String? {
	val ids = value.ids
	if (ids.isEmpty()) return null
	val old = value.current
	val history = (value.history + listOfNotNull(old)).takeLast(100)
	// Items stepped back over with previous() are replayed before anything else.
	if (value.future.isNotEmpty()) {
	    val next = value.future.first()
	    value = value.copy(current = next, history = history, future = value.future.drop(1))
	    return next
	}
	val fresh = if (newMemoriesFirst) value.pending.filterNot { it == value.current }.filter(ids::contains) else emptyList()
	// Turning new-first off discards queued items and the resume point.
	if (!newMemoriesFirst) value = value.copy(pending = emptyList(), resume = null)
	if (fresh.isNotEmpty()) {
	    // Regular order resumes at the first id after current not shown as fresh: ids [a,b,c],
	    // current a, fresh [c] gives b.
	    val resume = value.resume ?: successor(ids, value.current) { it !in fresh }
	    value = value.copy(current = fresh.first(), pending = fresh.drop(1), resume = resume)
	} else {
	    val resume = value.resume?.takeIf(ids::contains)
	    val alternative = ids.filterNot { it == value.current }
	    // A stored resume point wins over shuffle; with one id, successor wraps back to that same
	    // id.
	    val next = resume ?: if (shuffle && alternative.isNotEmpty()) choose(alternative) else successor(ids, value.current) { true }
	    require(next in ids) { "Playback selection must be available." }
	    value = value.copy(current = next, resume = null, pending = emptyList())
	}
	value = value.copy(history = history)
	return current
    }

    // Plays id now. The item it replaces goes to history as on advance, and the items stepped back
    // over with previous() are dropped.
    fun select(id: String): String? {
	val history = (value.history + listOfNotNull(value.current?.takeIf { it != id })).takeLast(100)
	value = value.copy(current = id, pending = value.pending.filterNot { it == id }, history = history, future = emptyList())
	return current
    }

    fun previous(): String? {
	// History entries no longer in ids are skipped and dropped.
	val availableHistory = value.history.filter(value.ids::contains)
	if (availableHistory.isEmpty()) return current
	val next = availableHistory.last()
	value = value.copy(
	    current = next,
	    history = availableHistory.dropLast(1),
	    future = (listOfNotNull(value.current) + value.future).take(100)
	)
	return current
    }

    // First id after current (wrapping around) that passes allowed
    private fun successor(ids: List<String>, current: String?, allowed: (String) -> Boolean): String? {
	if (ids.isEmpty()) return null
	// indexOf gives -1 for a null or missing current, so the scan starts at the first id; with
	// [a,b,c] and current c it yields a, b, c.
	val start = ids.indexOf(current)
	return (1..ids.size).map { ids[(start+it) % ids.size] }.firstOrNull(allowed)
    }
}
