/*
 * The server's answer to creating a magazine; magazine stays null when the answer carries none.
 */
package flipboard.createMagazine

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/** The answer to createMagazine: the magazine made. */
class CreateMagazineResponse : FlipboardBaseResponse() {
    var magazine: Magazine? = null
}
