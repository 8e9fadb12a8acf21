/*
 * Wraps an item's page options in a nullable Customizations, whose one flag defaults to false.
 */
package flipboard.model

/** How the server asks for an item's page to be shown. */
class ItemCustomizer {
    var customizations: Customizations? = null

    class Customizations {
        /** A storyboard shows no hint that its stories turn sideways. */
        var storyboardArrowHintDisabled = false
    }
}
