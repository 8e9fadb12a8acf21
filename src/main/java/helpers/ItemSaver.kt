/*
 * Loads an item's image at full size off the main thread, inserts it into the device's pictures
 * titled with the item's or else the section's title, then reports the outcome in a toast on the
 * main thread.
 */
package helpers

import android.provider.MediaStore
import app.ads.FlipLogger
import app.ads.ImageManager
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastUtils
import flipboard.model.FeedItem
import flipboard.service.Section
import util.observeOnMain
import util.subscribeOnIo

/** Saves the photo of an item to the device's pictures. */
object ItemSaver {
    fun save(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // An item without an image returns here without any toast.
        val image = item.availableImage ?: return
        // A null insert result becomes an empty string, which the success handler shows as the
        // failure toast.
        ImageManager.createRequestBuilder(activity).setImage(image).maxSize()
            .subscribeOnIo()
            .map { MediaStore.Images.Media.insertImage(activity.contentResolver, it, item.title ?: section.title, null) ?: "" }
            .observeOnMain()
            .subscribe({ ToastUtils.show(activity, activity.getString(if (it.isEmpty()) R.string.photo_save_failed else R.string.photo_saved)) },
                { FlipLogger.MAIN.errorThrowable(it); ToastUtils.show(activity, activity.getString(R.string.photo_save_failed)) })
    }
}
