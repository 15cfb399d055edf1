package text.search

/**
 * The string tests of the Java classes. The forms with a last Int take it as Kotlin's mask of
 * defaulted arguments, so a set bit means the default, case-sensitive match.
 */
object StringUtils {
    @JvmStatic
    fun contains(text: CharSequence, other: CharSequence, ignoreCase: Boolean, defaults: Int): Boolean = text.contains(other, ignoreCase && defaults == 0)

    @JvmStatic
    fun containsIgnoreCase(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)

    @JvmStatic
    fun startsWith(text: String, prefix: String, ignoreCase: Boolean, defaults: Int): Boolean = text.startsWith(prefix, ignoreCase && defaults == 0)

    @JvmStatic
    fun endsWith(text: String, suffix: String, ignoreCase: Boolean): Boolean = text.endsWith(suffix, ignoreCase)

    @JvmStatic
    fun endsWith(text: String, suffix: String, ignoreCase: Boolean, defaults: Int): Boolean = text.endsWith(suffix, ignoreCase && defaults == 0)

    @JvmStatic
    fun equals(text: String?, other: String?, ignoreCase: Boolean): Boolean = text.equals(other, ignoreCase)

    @JvmStatic
    fun replace(text: String, old: String, new: String, ignoreCase: Boolean): String = text.replace(old, new, ignoreCase)

    @JvmStatic
    fun replace(text: String, old: String, new: String, ignoreCase: Boolean, defaults: Int): String = text.replace(old, new, ignoreCase && defaults == 0)

    @JvmStatic
    fun replaceIgnoreCase(text: String, old: String, new: String, ignoreCase: Boolean): String = text.replace(old, new, ignoreCase)
}
