package gg

/** Whether one panel of a loading screen (progress, empty or content) is shown. */
class LoadState(val isVisible: Boolean)
