package flipboard.gui.section

/** [SectionUtils], under the name the topic header gives it. */
typealias SectionUtil = SectionUtils
