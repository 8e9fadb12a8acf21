/*
 * A server answer whose result holds the lengthened URL and is null until set.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The full URL a short one stands for. */
class LengthenURLResponse : FlipboardBaseResponse() {
    var result: String? = null
}
