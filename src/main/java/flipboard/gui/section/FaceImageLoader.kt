/*
 * Sets the avatar view's accessibility text to the person's name and then fills the view. With no
 * URL, the default avatar drawable is set at once. With a URL, an image request draws a border of
 * the given thickness and color, and shows the same default until the picture arrives.
 */
package flipboard.gui.section

import android.content.Context
import app.ads.ImageManager
import app.res.DrawableRes
import flipboard.gui.FLMediaView

/** Loads a person's avatar into a face pile's view; without a picture the placeholder face shows. */
object FaceImageLoader {
    fun load(context: Context, displayName: String, imageUrl: String?, view: FLMediaView, size: Int, borderThicknessPx: Int, borderColor: Int) {
        // The description is set before the early return, so a face without a picture is still
        // announced by name.
        view.contentDescription = displayName
        if (imageUrl == null) {
            view.getOrCreateImageView().setImageResource(DrawableRes.avatar_default)
            return
        }
        ImageManager.createRequestBuilder(context)
            .withBorder(borderThicknessPx, borderColor)
            .placeholderRes(DrawableRes.avatar_default)
            .setUrl(imageUrl)
            .intoMediaView(view)
    }
}
