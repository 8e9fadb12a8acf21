/*
 * Profile count categories, each pairing a position index with the metric key and usage action it
 * reports.
 */
package app.ads2

import flipboard.toolbox.usage.UsageEvent

enum class ProfileCountType constructor(
  val index: Int,
  val metricType: String,
  val usageType: UsageEvent.EventAction
) {
  MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
  STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards);
}
