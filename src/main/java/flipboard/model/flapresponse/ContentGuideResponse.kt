/*
 * Adds nothing to the base success, error code and message.
 */
package flipboard.model.flapresponse

class ContentGuideResponse : FlipboardBaseResponse()
