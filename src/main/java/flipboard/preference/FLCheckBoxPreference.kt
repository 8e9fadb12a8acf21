/*
 * A checkbox preference that can carry a link. Assigning the link switches the row to a layout
 * with an info button, and binding wires that button to open the link through the activity hosting
 * the row.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.ads.WebLinkOpener
import app.res.IdRes
import app.res.ResourceIds

class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {
    var url: String? = null
        set(value) {
            field = value
            layoutResource = ResourceIds.preference_checkbox_info
        }

    override fun onBindViewHolder(viewHolder: PreferenceViewHolder) {
        super.onBindViewHolder(viewHolder)
        // If the row's layout has no info button, findViewById returns null and no click handler
        // is attached.
        viewHolder.findViewById(IdRes.info_button)?.let { infoView ->
            infoView.setOnClickListener {
                // The link is read when the button is clicked, so a later assignment takes effect.
                // If the view's context is not an Activity, the click does nothing.
                val activity = infoView.context as? Activity
                if (activity != null) {
                    WebLinkOpener.openUrl(activity, url)
                }
            }
        }
    }
}
