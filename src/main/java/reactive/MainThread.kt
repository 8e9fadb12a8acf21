package reactive

import flipboard.service.FlipboardManager

/** Runs work on the app's main thread, after what is already queued there. */
object MainThread {
    @JvmStatic
    fun post(block: () -> Unit) = FlipboardManager.instance.postOnMain(block)
}
