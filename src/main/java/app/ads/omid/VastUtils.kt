/*
 * Pulls the click-through URL, click tracking URLs, media files and tracking events from the
 * linear part of the first creative in a VAST document. Each result is null when any step of that
 * chain is missing.
 */
package app.ads.omid

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThroughUrl(vast: Vast?): String? {
  return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun getClickTrackingUrls(vast: Vast?): List<String>? {
  return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
  return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
  return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

/**
 * Keeps the files whose type contains mp4 and returns the widest one. It returns null for a null
 * or empty result, and files without a type are dropped.
 */
fun pickLargestMp4(mediaFiles : List<MediaFile>?) : MediaFile? =
  mediaFiles?.filter { media -> media.type?.contains("mp4") ?: false }?.maxByOrNull { it -> it.width}
