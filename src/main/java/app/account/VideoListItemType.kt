package app.account

/**
 * Which type of entry in a video list.
 */
enum class VideoListItemType {
    /**
     * Order is the declaration order used by ordinal and values().
     */
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
