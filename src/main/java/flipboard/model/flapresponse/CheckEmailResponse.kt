/*
 * Carries the base success fields plus the valid flag, false by default.
 */
package flipboard.model.flapresponse

/** [valid]: the address may sign up; an address that has an account comes back with errorcode 3109. */
class CheckEmailResponse : FlipboardBaseResponse() {
    var valid = false
}
