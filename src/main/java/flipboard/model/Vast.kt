/*
 * Models a parsed VAST ad as plain mutable objects, one per level: ad, creatives, the linear part,
 * and its media files, tracking events and click URLs. Every field starts null or 0, so a reader
 * must check each level before going down.
 */
package flipboard.model

/** A VAST video ad document: the ad's creatives, each with its linear (video) part. */
class Vast {
    var ad: Ad? = null

    class Ad {
        var impression: List<String>? = null
        var creatives: List<Creative>? = null
    }

    class Creative {
        var linear: Linear? = null
    }

    class Linear {
        var mediaFiles: List<MediaFile>? = null
        var trackingEvents: TrackingEvents? = null
        var videoClicks: VideoClicks? = null
    }

    class TrackingEvents {
        var tracking: List<Tracking>? = null
    }

    class VideoClicks {
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }
}

/** One video file of a VAST ad. */
class MediaFile {
    var url: String? = null
    var type: String? = null
    /**
     * Width and height stay 0 when not set.
     */
    var width = 0
    var height = 0
}

/** The URLs a VAST ad reports each of its playback events to. */
class Tracking {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
