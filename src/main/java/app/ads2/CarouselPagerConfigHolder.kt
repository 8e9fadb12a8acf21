/*
 * Exposes one shared logger, obtained from FlipLogger under a fixed carousel pager name.
 */
package app.ads2

import app.ads.FlipLogger

val pagerConfig = FlipLogger.getOrCreate("home carousel pager")
