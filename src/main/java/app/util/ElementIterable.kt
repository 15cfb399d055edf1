package app.util

/** Items that each have a key, which tells equal items apart from the same one. */
interface ElementIterable<T> : Iterable<T> {
    fun keyOf(element: T): Any?
}
