package app.ads

import flipboard.service.FlipboardManager
import og.b_2

internal class AdditionalInfoProvider : ng.a_2() {
    /**
     * Attaches a single text file, additional_info.txt, to the report, holding app, system,
     * display, crash and user details.
     */
    override fun b(report: qg.a_2): Iterable<b_2> {
        val flipboardManager = FlipboardManager.instance
        val text = "Additional Info: \n\n" +
            "appVersion: ${flipboardManager.appInfo().versionString()}\n" +
            "systemInfo: ${flipboardManager.systemInfo()}\n" +
            "displayInfo: ${flipboardManager.displayInfo()}\n" +
            "\n" +
            "crashInfo: ${flipboardManager.crashInfo()}\n" +
            "\n" +
            "userInfo: ${flipboardManager.user.reportInfo()}"
        return listOf(b_2.p(text, "additional_info.txt"))
    }
}
