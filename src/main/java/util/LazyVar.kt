/*
 * A lazily initialised delegate that can also be overwritten.
 */
package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property computed by [initializer] when first read, unless a value was set before. */
class LazyVar<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    /**
     * Uses a private sentinel rather than null, so an initializer that returns null still counts
     * as done and does not run again on every read.
     */
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The initializer runs on the first read that finds no value.
        if (value === UNSET) value = initializer()
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // A set before the first read means the initializer never runs.
        this.value = value
    }

    /**
     * Compared by identity only, so no stored value can equal it.
     */
    private object UNSET
}
