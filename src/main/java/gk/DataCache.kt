/*
 * Wraps FileStore with JSON conversion: values are serialized with the store's Gson on put and
 * parsed back on read. Every method is synchronized on the cache, so calls through one instance
 * never interleave.
 */
package gk

import java.lang.reflect.Type

/** A store of values by key, written through to [fileStore] so that they outlive the process. */
class DataCache(private val fileStore: FileStore) {

    @Synchronized
    fun put(key: String, value: Any) {
        // The key becomes the file name, so a later put with the same key overwrites the earlier
        // value.
        fileStore.write(key, fileStore.gson.toJson(value))
    }

    @Synchronized
    fun getTyped(key: String, type: Type): Any? = fileStore.read(key)?.let { fileStore.gson.fromJson<Any>(it, type) }

    @Synchronized
    fun <T> get(key: String, type: Class<T>): T? = fileStore.read(key)?.let { fileStore.gson.fromJson(it, type) }

    /** Every value, as plain JSON values (maps, lists, strings, numbers). */
    @Synchronized
    fun getAll(): Map<String, Any> = fileStore.keys().mapNotNull { key -> get(key, Any::class.java)?.let { key to it } }.toMap()

    @Synchronized
    fun remove(key: String) {
        fileStore.delete(key)
    }

    @Synchronized
    fun clear() {
        fileStore.keys().forEach { fileStore.delete(it) }
    }
}
