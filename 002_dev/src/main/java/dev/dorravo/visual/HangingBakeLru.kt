/*
 * Wraps an access-ordered LinkedHashMap behind synchronized methods, so each get or put refreshes
 * an entry's recency and the least recently used entry is dropped.
 */
package dev.dorravo.visual

/**
 * Bounded, access-ordered LRU cache for baked hanging geometry.
 */
class HangingBakeLru<K, V>(private val cap: Int) {
    private val map =
        object : LinkedHashMap<K, V>(cap.coerceAtLeast(8), 0.75f, true) {
            // Runs after each insert; with cap 8, a ninth distinct key evicts the oldest.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean =
                size > this@HangingBakeLru.cap
        }

    @Synchronized
    fun get(key: K): V? = map[key]

    @Synchronized
    fun put(key: K, value: V) {
        map[key] = value
    }

    @Synchronized
    fun clear() = map.clear()

    @Synchronized
    fun size(): Int = map.size
}
