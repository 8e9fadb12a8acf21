/*
 * Lists ten lifecycle steps; their declaration order is also their ordinal order.
 */
package events

/** The lifecycle events of a fragment, in the order the fragment goes through them. */
enum class StoryItemHolder {
    ATTACH, CREATE, CREATE_VIEW, START, RESUME, PAUSE, STOP, DESTROY_VIEW, DESTROY, DETACH
}
