package app.util

object MapHelpers {
    @JvmStatic
    fun <K, V> singleEntryMap(key: K, value: V): Map<K, V> = java.util.Collections.singletonMap(key, value)

    @JvmStatic
    fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)
}
