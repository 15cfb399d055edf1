/*
 * Lazily splits input into the ranges between successive matches from getNextMatch, which takes
 * the text and a search position and returns a match's start and length, or null. The iterator
 * caches one computed range in a three-state flag, so hasNext and next share each result instead
 * of computing it twice. It tracks separately where the next piece starts and where the next
 * search begins.
 */
package text.search

/**
 * Sequence of the ranges of [input] that lie between the matches found by [getNextMatch],
 * searching from [startIndex] and giving at most [limit] ranges when [limit] is positive.
 */
class FindAllSequence(val input: CharSequence, val startIndex: Int, val limit: Int, val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?) :
        Sequence<IntRange> {

    override fun iterator(): Iterator<IntRange> {
        return object : Iterator<IntRange> {
            var nextState = -1 // 0 -> not found, 1 -> found, -1 -> unknown
            var nextItem = null as IntRange? // take next value from here if ready
            var counter = 0
            /**
             * Out-of-range starts are clamped; for example -3 becomes 0, and 99 on a 10-char input
             * becomes 10.
             */
            var nextSearchIndex = startIndex.coerceIn(0, input.length)
            var nextStartIndex = nextSearchIndex

            fun done() {
                nextState = 0
                nextItem = null
            }

            fun calcNext() {
                // A negative search index means the final range was already produced, so iteration
                // ends.
                if (nextSearchIndex < 0)
                    done()
                else {
                    // With a positive limit, the limit-th range is the rest of the input. For
                    // example, limit 2 on "a,b,c" with comma matches gives 0..0 and then 2..4.
                    if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) {
                        nextItem = nextStartIndex..input.lastIndex
                        nextSearchIndex = -1
                    } else {
                        val match = getNextMatch(input, nextSearchIndex)
                        if (match == null) {
                            // The last piece runs to the end and is empty, such as 5..4, when the
                            // previous match ended at the end of input.
                            nextItem = nextStartIndex..input.lastIndex
                            nextSearchIndex = -1
                        } else {
                            val (index, length) = match

                            // For example, on "a,b" the match (1,1) yields 0..0, and the next
                            // piece starts at 2.
                            nextItem = nextStartIndex until index
                            nextStartIndex = index + length
                            // An empty match moves the search on by one so it is not found again
                            // at the same spot, while the next piece still starts at the match.
                            nextSearchIndex = nextStartIndex + if (length == 0) 1 else 0
                        }
                    }

                    nextState = 1
                }
            }

            override fun next(): IntRange {
                if (nextState == -1)
                    calcNext()

                if (nextState == 0)
                    throw NoSuchElementException()

                // State 1 is only set after calcNext stored an item, so this cast holds.
                val result = nextItem as IntRange
                nextItem = null
                nextState = -1
                return result
            }

            override fun hasNext(): Boolean {
                if (nextState == -1)
                    calcNext()
                return nextState == 1
            }
        }
    }
}
