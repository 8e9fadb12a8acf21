/*
 * Declares no fields beyond the base response's success and error.
 */
package flipboard.model.flapresponse

class CustomizeBoardResponse : FlipboardBaseResponse()
