/*
 * A section counts as premium when its remote id starts with "thanks" or "auth/thanks".
 */
package app.ads

import flipboard.service.Section

fun Section.isPremium() = remoteId.isPremiumPath()

fun String.isPremiumPath() = startsWith("thanks") || startsWith("auth/thanks")
