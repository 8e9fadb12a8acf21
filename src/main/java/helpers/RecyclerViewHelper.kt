package helpers

import androidx.recyclerview.widget.RecyclerView
import app.ads.LinearSnapHelper

/** Makes a horizontal list of tiles come to rest with a tile at its start. */
class RecyclerViewHelper {
    fun attachTo(recyclerView: RecyclerView) {
        LinearSnapHelper().attachToRecyclerView(recyclerView)
    }
}
