package flipboard.service

/** The id a section's feed is asked for by ([Section.remoteId]), as the follow buttons and toolbars read it. */
val Section.feedId: String get() = remoteId
