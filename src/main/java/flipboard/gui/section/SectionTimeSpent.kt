/*
 * Pairs a section ID with the time spent in it.
 */
package flipboard.gui.section

internal class SectionTimeSpent(val sectionId: String,
                       val timeSpent: Long)
