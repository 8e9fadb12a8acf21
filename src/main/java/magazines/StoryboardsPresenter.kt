package magazines

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.magazines.GridMenuHelper
import flipboard.gui.GridItemView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/** A grid of the user's storyboards; a tap opens one through [onStoryboardClick]. */
class StoryboardsPresenter(context: Context, private val onStoryboardClick: (TocSection) -> Unit) {
    private var items: List<TocSection> = emptyList()
    private val adapter = StoryboardsAdapter()

    val view = RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, 2)
        adapter = this@StoryboardsPresenter.adapter
    }

    fun setItems(storyboards: List<TocSection>) {
        items = storyboards
        adapter.notifyDataSetChanged()
    }

    /** Fetches the storyboards again. */
    fun load() {
        FlipboardManager.instance.flapClient.api.listStoryboards().subscribeOnIo().observeOnMain().doOnNext { response ->
            setItems(response.packages.orEmpty().mapNotNull { it.toTocSection() })
        }.subscribe(ErrorHandler())
    }

    private inner class StoryboardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(GridItemView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val storyboard = items[position]
            val themeIds = GridMenuHelper.themeIds()
            (holder.itemView as GridItemView).bindTocSection(storyboard, themeIds[position % themeIds.size])
            holder.itemView.setOnClickListener { onStoryboardClick(storyboard) }
        }
    }
}
