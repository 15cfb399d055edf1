/*
 * Lazy sequence that starts from a seed and derives each item from the previous one, ending at the
 * first null; each iterator keeps its own state and calls the seed again.
 */
package app.sequence

internal class GeneratorSequence<T : Any>(
    private val seed: () -> T?,
    private val nextFunction: (T) -> T?
) : Sequence<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private var nextState: Int = -2 // -2 for initial unknown, -1 for next unknown, 0 for done, 1 for continue
        private var nextItem: T? = null

        private fun calcNext() {
            // State -2 means no item has been produced yet, so the seed is used; otherwise
            // nextItem still holds the last returned item.
            nextItem = if (nextState == -2) seed() else nextFunction(nextItem!!)
            nextState = if (nextItem == null) 0 else 1
        }

        override fun next(): T {
            if (nextState < 0)
                calcNext()

            if (nextState == 0)
                throw NoSuchElementException()

            @Suppress("UNCHECKED_CAST")
            val result = nextItem as T
            nextState = -1
            return result
        }

        override fun hasNext(): Boolean {
            if (nextState < 0) {
                calcNext()
            }
            return nextState == 1
        }
    }
}
