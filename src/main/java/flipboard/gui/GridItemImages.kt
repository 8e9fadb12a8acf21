package flipboard.gui

import app.ads.ImageManager
import flipboard.model.Image

/** Shows the drawable [resId] until the image loads. */
fun ImageManager.RequestBuilder.placeholder(resId: Int): ImageManager.RequestBuilder = placeholderRes(resId)

/** Loads [image]; without one only the placeholder shows. */
fun ImageManager.RequestBuilder.load(image: Image?): ImageManager.BitmapRequestBuilder = setImage(image)

/** Loads the image at [url]; without one only the placeholder shows. */
fun ImageManager.RequestBuilder.load(url: String?): ImageManager.BitmapRequestBuilder = setUrl(url)

/** Loads the image into a media view. */
fun ImageManager.BitmapRequestBuilder.into(mediaView: FLMediaView) = intoMediaView(mediaView)
