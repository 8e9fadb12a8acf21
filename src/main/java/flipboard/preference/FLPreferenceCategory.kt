/*
 * A preference category that, when flattening is enabled, removes its row's margins if its title
 * is null or blank.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    /**
     * Off by default. It is read on each bind, so set it before the row is bound.
     */
    var flattenWhenEmpty = false

    override fun onBindViewHolder(viewHolder: PreferenceViewHolder) {
        super.onBindViewHolder(viewHolder)

        // A category without a title takes no margins.
        if (flattenWhenEmpty) {
            val category = title
            // Whitespace-only titles count as empty too.
            if (category == null || category.isBlank()) {
                // This requires the row's layout params to be MarginLayoutParams; the cast fails
                // otherwise.
                viewHolder.itemView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    setMargins(0, 0, 0, 0)
                }
            }
        }
    }
}
