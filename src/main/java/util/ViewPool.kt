/*
 * A per-key pool of reusable views with a size limit for each key.
 */
package util

/** Views kept for reuse, up to [maxPerKey] for each key; [expectedKeys] sizes the table. */
class ViewPool<K>(expectedKeys: Int, private val maxPerKey: Int) {
    /**
     * Each key has its own queue of views that are ready for reuse.
     */
    private val pool = HashMap<K, ArrayDeque<Any>>(expectedKeys)

    /** A kept view of [type] for [key], or null when none is left. */
    fun <T> get(key: K, type: Class<T>): T? = pool[key]?.removeFirstOrNull()?.let(type::cast)

    /**
     * Stores a view for later get calls under key.
     */
    fun put(key: K, view: Any) {
        val views = pool.getOrPut(key) { ArrayDeque() }
        // Once a key holds maxPerKey views, further views are dropped. With maxPerKey 0 nothing is
        // kept.
        if (views.size < maxPerKey) views.addLast(view)
    }
}
