/*
 * Unit tests for PlaybackOrder, which decides which id plays next. order builds one through
 * update, whose first id becomes current. The cases cover new ids played ahead of the regular
 * order, wrap-around, the shuffle chooser, stepping back with previous and jumping with select.
 */
package com.jallador.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaybackOrderTest {
    private fun order(vararg ids: String) = PlaybackOrder().apply { update(ids.toList()) }

    @Test
    fun newMemoriesPlayFirstThenRegularOrderResumes() {
        val order = order("a", "b", "c")
        assertEquals("a", order.current)
        // update returns the current id, still a; the new n1 and n2 then play before the order
        // goes on with b and c.
        assertEquals("a", order.update(listOf("a", "b", "c", "n1", "n2")))
        assertEquals(listOf("n1", "n2", "b", "c"), List(4) { order.advance() })
        // An empty list leaves nothing to play, so update returns null and current clears.
        assertNull(order.update(emptyList()))
        assertNull(order.current)
    }

    @Test
    fun advanceWrapsAroundAndShuffleChoosesAmongTheOthers() {
        val order = order("a", "b", "c")
        assertEquals(listOf("b", "c", "a"), List(3) { order.advance() })
        var offered: List<String>? = null
        // After three advances current is a, so shuffle offers b and c and returns the chooser's
        // pick.
        assertEquals("c", order.advance(shuffle = true) { offered = it; it.last() })
        assertEquals(listOf("b", "c"), offered)
    }

    @Test
    fun previousStepsBackAndAdvanceReplaysWhatWasSteppedOver() {
        val order = order("a", "b", "c")
        order.advance(); order.advance()
        // From c, previous gives b, then a, then stays on a at the start.
        assertEquals(listOf("b", "a", "a"), List(3) { order.previous() })
        assertEquals(listOf("b", "c", "a"), List(3) { order.advance() })
    }

    @Test
    fun selectPlaysTheIdKeepingHistoryAndDropsTheSteppedOverItems() {
        val order = order("a", "b", "c")
        order.advance(); order.previous()
        // select jumps to c and drops the stepped-over b, so advance then goes to a while previous
        // still walks back through c.
        assertEquals("c", order.select("c"))
        assertEquals("a", order.advance())
        assertEquals(listOf("c", "a"), List(2) { order.previous() })
    }
}
