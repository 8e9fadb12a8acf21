/*
 * Carries a revision, starting at 0, and a user-id-changed flag between feed handling and its end.
 */
package flipboard.service

/** What a feed's user metadata told while its items were handled, applied once the feed ends. */
class UpdateResults {
    var revision = 0
    var userIdChanged = false
}
