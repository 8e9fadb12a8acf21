/*
 * A generic server answer whose single value sits in result and is null until set.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A server answer with one value. */
open class FlapObjectResult<T> : FlipboardBaseResponse() {
    @JvmField var result: T? = null
}
