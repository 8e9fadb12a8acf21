/*
 * Only the inherited success flag, error code and message.
 */
package flipboard.model.flapresponse

class ShortenSectionResponse : FlipboardBaseResponse()
