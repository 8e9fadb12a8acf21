/*
 * Provides a single placeholder object for streams that cannot emit null.
 */
package util

/** Stands for "no value" in a stream that can't carry null; filtered out before use. */
object NullSentinel {
    /**
     * One shared instance, so a consumer can filter it out with an identity check.
     */
    private val VALUE = Any()

    @JvmStatic
    fun value(): Any = VALUE
}
