package app.search

/** Whether a text holds what was searched for, anywhere or as a whole word. */
class TextMatcher(private val ignoreCase: Boolean) {
    fun matches(text: String, query: String, wholeWord: Boolean): Boolean =
        if (wholeWord) text.split(Regex("\\W+")).any { it.equals(query, ignoreCase) }
        else text.contains(query, ignoreCase)

    companion object {
        @JvmField
        val DEFAULT = TextMatcher(true)
    }
}
