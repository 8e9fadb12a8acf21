/*
 * A SectionSource subclass that adds nothing of its own.
 */
package app.ads

class DefaultSectionSource : SectionSource()
