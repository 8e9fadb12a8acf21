/*
 * Gives the like action's label from the app's strings, the same for every service.
 */
package flipboard.gui

import android.content.Context
import app.res.R
import flipboard.model.ConfigService

/** The label of the like action of a service. */
object LikeLabels {
    fun getLikeLabel(context: Context, configService: ConfigService): String = context.getString(R.string.menu_like)
}
