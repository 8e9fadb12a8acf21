/*
 * Holds nothing beyond the base success flag and error details.
 */
package flipboard.model.flapresponse

class NearbyLocationResponse : FlipboardBaseResponse()
