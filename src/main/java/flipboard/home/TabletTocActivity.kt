/*
 * Lists the signed-in user's sections in a grid of one-line cells, each with the section's title
 * or, when it has none, its remote id. Tapping a cell opens the section at that position, with
 * "toc" as where it was opened from.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.GridView
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager

/** The tablet home screen: the user's followed sections as tiles; a tile opens its section. */
class TabletTocActivity : FlipboardActivity() {

    enum class Mode { OPEN_TILES_PAGE }

    override fun getScreenName() = "toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tablet_toc)
        val sections = FlipboardManager.instance.user.sections
        val tiles = findViewById<GridView>(R.id.toc_tiles)
        // The labels keep the order of sections, so a grid position indexes the same list in the
        // click handler.
        tiles.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sections.map { it.title ?: it.remoteId })
        tiles.setOnItemClickListener { _, _, position, _ ->
            startActivity(SectionActivity.createIntent(this, sections[position].remoteId, "toc", null, null, false, null))
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, TabletTocActivity::class.java)

        /** The tiles page is the one page this screen has, so every mode opens it. */
        @JvmStatic
        fun newIntent(context: Context, mode: Mode): Intent = createIntent(context).putExtra("extra_mode", mode.name)
    }
}
