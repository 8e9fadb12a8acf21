/*
 * Decides whether the thanks feature is shown and whether the user's "thanks" account has type
 * "all". It reads AppConfig, the default locale, the device model and the FlipboardManager user.
 */
package app.ads

import android.os.Build
import flipboard.model.ConfigService
import flipboard.service.Account
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import java.util.Locale

object ThanksHelper {
    private val thanksAccount: Account?
        get() = FlipboardManager.instance.user.getAccount("thanks")

    @JvmStatic
    fun shouldShowThanks(): Boolean {
        // Requires the config flag and a default language matching US English. Then either the
        // non-Samsung switch or the model being listed by the "thanks" config service is enough.
        if (AppConfig.getConfig().showThanks && Locale.getDefault().language == Locale.US.language) {
            return AppConfig.getConfig().showThanksForNonSamsungDevices ||
                    (FlipboardManager.instance.getConfigService("thanks") as ConfigService?)?.whitelistedDeviceNames?.contains(Build.MODEL) == true
        }
        return false
    }

    fun hasThanksAccountAll(): Boolean {
        // A missing account gives false.
        return thanksAccount?.run { accountType() == "all" } == true
    }
}
