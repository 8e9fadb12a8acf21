/*
 * Property delegates backed by SharedPreferences. Each read goes straight to the preferences, and
 * each write is applied asynchronously, so a read right after a set already sees the new value.
 */
package util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * preference lives in an object, while boolPref is an extension on SharedPreferences.
 */
object PreferenceDelegates {

    /** A text property kept in [prefs] under [key]; setting null removes it. */
    fun <T : String> preference(prefs: SharedPreferences, key: String, default: T?): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            // Returns default when nothing is stored under key.
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs.getString(key, default)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                // One editor either removes the key or stores the text, so a null set makes later
                // reads fall back to default.
                prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
            }
        }
}

/** A true/false property kept in these preferences under [key], or under the property's name. */
fun SharedPreferences.boolPref(key: String? = null, defaultValue: Boolean = false): ReadWriteProperty<Any?, Boolean> =
    object : ReadWriteProperty<Any?, Boolean> {
        // With no key, the property's own name is used, so a property named nightMode is stored
        // under "nightMode".
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = getBoolean(key ?: property.name, defaultValue)

        // The key is chosen the same way as in getValue, so reads and writes always agree.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = edit().putBoolean(key ?: property.name, value).apply()
    }
