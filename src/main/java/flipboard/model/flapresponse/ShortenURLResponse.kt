/*
 * Declares no own fields; all it has comes from the base response.
 */
package flipboard.model.flapresponse

class ShortenURLResponse : FlipboardBaseResponse()
