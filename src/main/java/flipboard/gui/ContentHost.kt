/*
 * Declares a host that exposes a view, binds a usage type and URL, and can be reset.
 */
package flipboard.gui

import android.view.View

interface ContentHost {
	val view: View
	fun bind(usageType: String, url: String)
	fun reset()
}
