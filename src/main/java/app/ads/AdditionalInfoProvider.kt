/*
 * Supplies a single text attachment for each crash report handled by the App Center crashes
 * listener. The attachment holds the app version and the system, display, crash and user info, all
 * read from the shared manager.
 */
package app.ads

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport

internal class AdditionalInfoProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val flipboardManager = FlipboardManager.instance
        val text = "Additional Info: \n\n" +
            "appVersion: ${flipboardManager.appInfo().versionString()}\n" +
            "systemInfo: ${flipboardManager.systemInfo()}\n" +
            "displayInfo: ${flipboardManager.displayInfo()}\n" +
            "\n" +
            "crashInfo: ${flipboardManager.crashInfo()}\n" +
            "\n" +
            "userInfo: ${flipboardManager.user.reportInfo()}"
        // The values are read when this callback runs, not stored at the moment of the crash.
        return listOf(ErrorAttachmentLog.attachmentWithText(text, "additional_info.txt"))
    }
}
