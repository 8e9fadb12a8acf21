package app.community

import app.ads.FlipLogger

object FollowDiscoveryConstants {
/**
 * Shared logger for the follow discovery topic, fetched or created once by name.
 */
val followDiscoveryTopic: FlipLogger =
    FlipLogger.getOrCreate("follow_discovery_topic")
}

/** The prefix of the log tags, as the discovery list names it. */
val FlipLogger.Companion.tagPrefix get() = FlipLogger.TAG_PREFIX

/** Whether the logger writes, read as a property. */
val FlipLogger.isEnabled get() = isEnabled()
