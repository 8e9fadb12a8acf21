/*
 * Declares an empty sealed base class with no members or subclasses.
 */
package flipboard.io

@Suppress("MemberVisibilityCanBePrivate")
sealed class SealedBase {

}
