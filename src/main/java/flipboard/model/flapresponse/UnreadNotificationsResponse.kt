/*
 * The unread count is a Java-visible field that starts at 0.
 */
package flipboard.model.flapresponse

class UnreadNotificationsResponse : FlipboardBaseResponse() {
    @JvmField var unreadCount = 0
}
