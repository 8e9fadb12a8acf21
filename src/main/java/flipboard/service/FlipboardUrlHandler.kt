package flipboard.service

import android.content.Context
import android.net.Uri
import android.os.Bundle
import flipboard.gui.section.SectionLinkOpener

/** Opens the app's own links ("flipboard://showSection/<id>") inside the app. */
object FlipboardUrlHandler {

    /** Whether [uri] was the app's own link and has been opened from [navFrom]. */
    @JvmStatic
    fun handleUri(context: Context, uri: Uri, navFrom: String, extras: Bundle?): Boolean {
        if (uri.scheme != "flipboard" || uri.host != "showSection") return false
        // The path is read still encoded, so an id holding %2F stays in one piece; a missing or
        // empty path refuses the link.
        val remoteId = uri.encodedPath?.trimStart('/')?.takeIf { it.isNotEmpty() } ?: return false
        SectionLinkOpener.fromRemoteId(Uri.decode(remoteId)).open(context, navFrom)
        return true
    }
}
