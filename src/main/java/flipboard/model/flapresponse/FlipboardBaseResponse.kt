package flipboard.model.flapresponse

/** What every answer of the app's server carries: whether the call worked, and why not. */
open class FlipboardBaseResponse {
    var success = false
    var errorcode = 0
    var errormessage: String? = null
}
