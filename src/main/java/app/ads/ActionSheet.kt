package app.ads

/** The sheet of actions that callers open as ActionSheet is the app's ActionDialog, filled with action rows. */
typealias ActionSheet = flipboard.gui.ActionDialog
