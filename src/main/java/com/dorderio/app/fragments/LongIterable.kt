package com.dorderio.app.fragments

// Groups the values of the sequence by themselves
class LongIterable(private val sequence: Sequence<Long>) : Grouping<Long, Long> {
    /**
     * Each value is its own key, so eachCount() gives occurrences per value.
     */
    override fun keyOf(element: Long): Long = element

    override fun sourceIterator(): Iterator<Long> = sequence.iterator()
}
