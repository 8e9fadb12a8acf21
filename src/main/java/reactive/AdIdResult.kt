package reactive

/** A result that may hold no value, for streams that cannot carry null. */
class AdIdResult<T>(val value: T?) {
    fun get(): T? = value
}
