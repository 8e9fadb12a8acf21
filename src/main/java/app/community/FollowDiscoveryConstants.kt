package app.community

import app.ads.FlipLogger

/**
 * Shared logger for the follow discovery topic, fetched or created once by name.
 */
val followDiscoveryTopic: FlipLogger =
    FlipLogger.getOrCreate("follow_discovery_topic")
