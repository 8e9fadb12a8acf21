/*
 * Both fields start unset: username null, available false.
 */
package flipboard.model.flapresponse

/** Whether the [username] asked about is [available]. */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var available = false
}
