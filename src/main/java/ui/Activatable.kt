package ui

/** A view that does work only while it is active (on screen, in the foreground). */
interface Activatable {
    /** Makes the view active or not; returns whether it is active now. */
    fun setActive(active: Boolean): Boolean
}
