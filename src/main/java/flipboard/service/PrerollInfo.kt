/*
 * Carries a pre-roll decision; the ad tag stays null until someone sets it.
 */
package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent.PrerollReason

/** Whether a video gets a pre-roll ad ([reason]), and the IMA ad tag to play it from when it does. */
class PrerollInfo(val reason: PrerollReason) {
    var uri: Uri? = null
}
