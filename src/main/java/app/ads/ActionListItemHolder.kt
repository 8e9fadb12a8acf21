/*
 * Inflates one action list row under the given parent and looks up its title, description, icon
 * and selected-marker views once, so a binder can set them without repeated lookups.
 */
package app.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.res.IdRes
import app.res.ResourceIds

/**
 * Holds the views of an action list row.
 */
class ActionListItemHolder(parent: ViewGroup) {
    /**
     * Passing false for attachToRoot uses the parent only for layout params, so the caller must
     * attach itemView itself.
     */
    val itemView: View = LayoutInflater.from(parent.context)
        .inflate(ResourceIds.resSmallE, parent, false)
    val titleView: TextView = itemView.findViewById(IdRes.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(IdRes.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(IdRes.action_list_item_icon)
    val selectedIconView: View = itemView.findViewById(IdRes.action_list_item_selected_icon)
}
