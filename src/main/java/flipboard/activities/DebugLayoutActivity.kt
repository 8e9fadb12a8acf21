/*
 * Shows the section layout templates through SectionTemplateAdapter, which also serves as the item
 * click listener. Tablets get a two-column grid; other devices get the layout's own list.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.service.FlipboardManager
import app.account.SectionTemplateAdapter
import app.res.R

/**
 * Screen that lists the layout templates.
 */
class DebugLayoutActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debug_layout)
        // A second copy of the layout is inflated and set up, and setContentView at the end
        // replaces the first copy with it.
        val v = View.inflate(this, R.layout.debug_layout, null) as ViewGroup
        val adapter = SectionTemplateAdapter(this)

        if (FlipboardManager.instance.isTablet) {
            // Replace the list with a two-column grid
            v.removeView(v.findViewById(R.id.d_sample_row_list))
            val grid = GridView(this)
            grid.adapter = adapter
            grid.setNumColumns(2)
            grid.onItemClickListener = adapter
            v.addView(grid)
        } else {
            // Set up the existing ListView
            val list = v.findViewById<View>(R.id.d_sample_row_list) as ListView
            list.adapter = adapter
            list.onItemClickListener = adapter
        }

        // Set the title
        toolbar.title = "Layout templates"
        setContentView(v)
    }

    override fun getScreenName(): String {
        return "debug_layout"
    }
}
