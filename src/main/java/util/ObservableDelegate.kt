/*
 * A delegate that falls back to a supplier until it is first assigned.
 */
package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property that reads [initial] until a value is set, and the set value after that. */
class ObservableDelegate<T>(private val initial: () -> T) : ReadWriteProperty<Any?, T> {
    private var value: T? = null
    /**
     * A separate flag is kept so that setting null still counts as set.
     */
    private var isSet = false

    /**
     * Before any set, initial() runs again on every read; its result is not cached.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = if (isSet) value as T else initial()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        // From now on reads return the stored value and initial is never called.
        isSet = true
    }
}
