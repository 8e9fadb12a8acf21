/*
 * An IllegalStateException subtype that carries only a message, so callers can catch it
 * separately.
 */
package flipboard.service

class InvalidMagazineStateException(message: String) : IllegalStateException(message)
