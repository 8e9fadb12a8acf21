/*
 * Inflates the action_dialog layout into a ConstraintLayout styled with R.style.actionDialog. It
 * exposes the title, description, two IconButtons and the item list as properties for ActionDialog
 * to fill.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.R

class ActionDialogView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr, R.style.actionDialog) {

    val titleTextView: TextView by ViewUtils.bindView(this, R.id.titleText)
    val descriptionTextView: TextView by ViewUtils.bindView(this, R.id.descriptionText)
    val actionButtonPrimary: IconButton by ViewUtils.bindView(this, R.id.actionButtonPrimary)
    val actionButtonSecondary: IconButton by ViewUtils.bindView(this, R.id.actionButtonSecondary)
    /** The rows of a list of actions (an action sheet), between the description and the buttons. */
    val itemsView: android.widget.LinearLayout by ViewUtils.bindView(this, R.id.actionItems)

    /**
     * Inflating into this view supplies the children that the bound properties look up by id, so
     * read those properties only after construction.
     */
    init {
        LayoutInflater.from(context)
                .inflate(R.layout.action_dialog, this)
    }
}
