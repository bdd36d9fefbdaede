/*
 * Shows that Sequence.map is lazy and runs again on each terminal operation, and that toCollection
 * adds into the destination it is given.
 */
package c7

import org.junit.Assert.assertEquals
import org.junit.Test

class SequencesTest {
    @Test
    fun mapRunsTheTransformPerElementOnEachIteration() {
        var calls = 0
        val mapped = sequenceOf(1, 2, 3).map { calls++; it * 10 }
        assertEquals(0, calls)
        assertEquals(listOf(10, 20, 30), mapped.toList())
        assertEquals(listOf(10, 20, 30), mapped.toMutableList())
        // Six calls: three elements for each of the two terminal passes, because the sequence
        // keeps no results.
        assertEquals(6, calls)
    }

    @Test
    fun collectingAddsEveryElementToTheDestination() {
        val destination = mutableSetOf("a")
        assertEquals(setOf("a", "b", "c"), sequenceOf("b", "c", "b").toCollection(destination))
        assertEquals(listOf("b", "c", "b"), sequenceOf("b", "c", "b").toList())
    }
}
