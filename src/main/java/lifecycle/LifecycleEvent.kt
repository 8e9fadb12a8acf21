package lifecycle

/** The lifecycle events of an activity, in the order it goes through them. */
enum class LifecycleEvent { CREATE, START, RESUME, PAUSE, STOP, DESTROY }
