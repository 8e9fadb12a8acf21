package app.ads

/**
 * Where sections come from; open so that a source can override its parts ([DefaultSectionSource]
 * overrides none).
 */
open class SectionSource
