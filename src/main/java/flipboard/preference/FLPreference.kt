/*
 * A plain preference that can carry a link. Assigning the link swaps in a layout with an info
 * button, and each bind makes that button open the current link through the hosting activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.ads.WebLinkOpener
import app.res.IdRes
import app.res.ResourceIds

class FLPreference(context: Context) : Preference(context) {
    var url: String? = null
        set(value) {
            field = value
            layoutResource = ResourceIds.preference_info
        }

    override fun onBindViewHolder(viewHolder: PreferenceViewHolder) {
        super.onBindViewHolder(viewHolder)
        // When the bound layout lacks the info button, nothing is wired.
        viewHolder.findViewById(IdRes.info_button)?.let { infoView ->
            infoView.setOnClickListener {
                // The safe cast makes clicks do nothing when the view's context is not an
                // Activity.
                val activity = infoView.context as? Activity
                if (activity != null) {
                    WebLinkOpener.openUrl(activity, url)
                }
            }
        }
    }
}
