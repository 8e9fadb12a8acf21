package helpers

/** The reader view of an article (its text without the page around it) is offered in this build. */
object ReaderModes {
    fun isEnabled() = true
}
