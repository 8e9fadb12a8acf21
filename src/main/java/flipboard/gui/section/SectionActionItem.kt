/*
 * Action row of view type 0; when no callback is given, doAction defaults to a shared no-op.
 */
package flipboard.gui.section

class SectionActionItem(
    val title: String?,
    val actionName: String? = null,
    val doAction: () -> Unit = DefaultDoAction,
) : SectionItem(0) {

    object DefaultDoAction : () -> Unit {
        override fun invoke() = Unit
    }
}
