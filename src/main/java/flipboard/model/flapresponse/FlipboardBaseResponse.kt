/*
 * @JvmField exposes these to Java as plain fields; success starts false, so an answer missing it
 * reads as a failure.
 */
package flipboard.model.flapresponse

/** What every answer of the app's server carries: whether the call worked, and why not. */
open class FlipboardBaseResponse {
    @JvmField var success = false
    @JvmField var errorcode = 0
    @JvmField var errormessage: String? = null
}
