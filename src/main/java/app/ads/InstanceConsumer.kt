package app.ads

/** Takes each open instance of an activity class in turn. */
fun interface InstanceConsumer<T> {
    fun accept(instance: T)
}
