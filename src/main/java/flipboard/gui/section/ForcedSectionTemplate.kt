/*
 * Holds one template in process memory, set from a dialog that lists the default templates after a
 * first "not forced" row. Other code reads it through getForcedTemplate, where null means no
 * template is forced.
 */
package flipboard.gui.section

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.model.SectionPageTemplate

/** A template picked in the developer tools for section pages, kept until the app process ends. */
object ForcedSectionTemplate {
    private var forcedTemplate: SectionPageTemplate? = null

    @JvmStatic
    fun getForcedTemplate(): SectionPageTemplate? = forcedTemplate

    /** Lists "(Not forced)" and the default templates; [onPicked] gets the name of the one picked. */
    @JvmStatic
    fun showTemplatePicker(context: Context, onPicked: (String) -> Unit) {
        val names = listOf("(Not forced)") + SectionTemplates.defaults.map { it.name }
        MaterialAlertDialogBuilder(context)
            .setTitle("Force section template")
            .setItems(names.toTypedArray()) { _, which ->
                forcedTemplate = SectionTemplates.defaults.getOrNull(which - 1)
                // Row 0 is "(Not forced)", so which - 1 maps a row to its template. getOrNull(-1)
                // clears the forced template, and row 2 picks the second default.
                onPicked(names[which])
            }
            .show()
    }
}
