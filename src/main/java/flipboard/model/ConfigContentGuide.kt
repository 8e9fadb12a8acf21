/*
 * Content guide response: the base response fields plus the list of editions, null when absent.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class ConfigContentGuide : FlipboardBaseResponse() {
    /** The editions (language and locale) the content guide is made in. */
    var editions: List<ConfigEdition>? = null
}
