/*
 * One setter function for each property of MetricBar, FollowButton and TopicSpaceSubsectionsBar,
 * so callers can use setX call syntax. Each function only assigns its property, and any further
 * effect comes from that property's own setter.
 */
package flipboard.gui

import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar

// Properties of the app's views that the header and item views set through their setters, as from Java.

fun MetricBar.setSelectedTextColor(color: Int) {
    selectedTextColor = color
}

fun MetricBar.setUnselectedTextColor(color: Int) {
    unselectedTextColor = color
}

/**
 * The listener receives the type of the metric that was tapped, as a string.
 */
fun MetricBar.setOnMetricClickListener(listener: (metricType: String) -> Unit) {
    onMetricClickListener = listener
}

fun FollowButton.setSection(section: Section?) {
    this.section = section
}

fun FollowButton.setFeedId(feedId: String?) {
    this.feedId = feedId
}

fun FollowButton.setFrom(from: String) {
    this.from = from
}

fun TopicSpaceSubsectionsBar.setHeaderViewVisible(visible: Boolean) {
    isHeaderViewVisible = visible
}

fun TopicSpaceSubsectionsBar.setSubsectionBarVisible(visible: Boolean) {
    isSubsectionBarVisible = visible
}
