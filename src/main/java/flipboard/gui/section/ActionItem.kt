/*
 * Holds a named action with optional description, icon resource and callback.
 */
package flipboard.gui.section

class ActionItem(val actionName: String, val actionDescription: String?, val actionIconResId: Int, val doAction: () -> Unit) : SectionItem(1)
