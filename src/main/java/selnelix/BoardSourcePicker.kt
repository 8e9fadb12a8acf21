/*
 * Shows the current user's followable sections as a tappable list and reports the selected ones
 * through sourcesUpdated each time the selection changes. The init block builds the list from the
 * user's sections, minus those shouldHide rejects, and addSections prepends a new section that
 * starts selected. The inner adapter and view holders read the picker's shared sources list
 * directly, so each replacement of that list must be followed by notifyDataSetChanged. The search
 * button passes the picker itself to showSearch, so the caller can later add a section through
 * addSections.
 */
package selnelix

import app.res.R
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindItemView
import flipboard.model.Image
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads.ImageManager
import app.ads.ViewContextUtils
import util.ObservableUtils

class BoardSourcePicker(private val activity: FlipboardActivity,
                        val sourcesUpdated: (List<BoardSource>) -> Unit,
                        val shouldHide: (Section) -> Boolean = { false },
                        private val showSearch: (BoardSourcePicker) -> Unit) {
    // Shared with the inner adapter and view holders. addSections replaces the list rather than
    // changing it in place, and taps change only the selected flag on each BoardSource.
    private var sources: List<BoardSource>
    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)
    private val adapter: SourceAdapter

    init {
        // All sources start unselected. The image falls back from the cover item's image, to the
        // topic image, to an Image built from imageUrl, and is null if none exist. Square-image
        // sections are not rounded.
        sources = FlipboardManager.instance.user.sections.filter { it.isFollowable && !shouldHide(it) }.map { section ->
            val remoteId = section.remoteId
            val title = section.title ?: "Unknown"
            val subtitle = section.description
            val image = (section.coverItem?.availableImage ?:
            section.meta.topicImage) ?: (section.imageUrl?.let { Image(url = it) })
            val rounded = !section.hasSquareImage
            BoardSource(remoteId, title, subtitle, image, rounded)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)
        adapter = SourceAdapter(activity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(ViewContextUtils.getContext(recyclerView))
        view.findViewById<View>(R.id.searchButton).setOnClickListener(this::onSearchClick)
    }

    private fun onSearchClick(view: View) {
        showSearch(this)
    }

    // Reads the outer sources on each call, so it always works on the latest list.
    inner class SourceAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            holder.bind(sources[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
            return SourceViewHolder(activity, parent)
        }

        override fun getItemCount(): Int {
            return sources.size
        }
    }

    // A section that is already listed is added again, because nothing compares remoteId values.
    fun addSections(section: Section) {
        // Newly added sections start out selected
        sources = listOf(section).map { addedSection ->
            val remoteId = addedSection.remoteId
            val title = addedSection.title ?: "Unknown"
            val subtitle = addedSection.description
            val image = (addedSection.coverItem?.availableImage ?:
            addedSection.meta.topicImage) ?: (addedSection.imageUrl?.let { Image(url = it) })
            val rounded = !addedSection.hasSquareImage
            BoardSource(remoteId, title, subtitle, image, rounded, true)
        } + sources
        // The whole list is redrawn because the new source shifts every other row down by one.
        adapter.notifyDataSetChanged()
        // The callback gets only the selected sources, in list order, so the new section comes
        // first.
        sourcesUpdated(sources.filter { it.selected })
    }

    inner class SourceViewHolder(private val activity: FlipboardActivity, parent: ViewGroup) :
            RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.account_source_item_view, parent, false)) {
        private var source: BoardSource? = null
        val imageView: FLMediaView by bindItemView(R.id.imageView)
        val titleView: FLTextView by bindItemView(R.id.titleView)
        private val subtitleView: FLTextView by bindItemView(R.id.subtitleView)
        private val checkMarkView: View by bindItemView(R.id.checkmarkView)

        init {
            this.itemView.setOnClickListener(this::onItemClick)
        }

        /**
         * Does nothing until bind has set a source. The flag is flipped on the shared BoardSource,
         * so the selection survives when the row is recycled and bound again.
         */
        private fun onItemClick(view: View) {
            source?.let {
                it.selected = !it.selected
                checkMarkView.visibility = if (it.selected) View.VISIBLE else View.INVISIBLE
                // The checkmark is updated directly, without notifying the adapter, and the full
                // current selection is reported.
                sourcesUpdated(sources.filter { it.selected })
            }
        }

        /**
         * A null source clears the holder's source so taps are ignored, but the views keep their
         * previous content.
         */
        fun bind(source: BoardSource?) {
            this.source = source
            if (source == null) {
                return
            }
            val builder = ImageManager.createRequestBuilder(activity).setImage(source.image)
            // Without an image, fall back to the default magazine image
            val requestBuilder = if (source.image != null) builder.setImage(source.image) else builder
                    .setUrl(AppConfig.getConfig().defaultMagazineImageURLString)
                    .placeholderRes(R.drawable.avatar_rounded_default)
            // Only rounded sources, the non-square ones, get fitCenter scaling.
            if (source.rounded) {
                requestBuilder.fitCenter()
            }
            requestBuilder.intoMediaView(imageView)

            titleView.text = source.title
            ObservableUtils.setTextOrGone(subtitleView, source.subtitle)
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
            // checked.
            checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
        }

    }
}
