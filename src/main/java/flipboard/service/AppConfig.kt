package flipboard.service

import flipboard.model.ConfigSetting

/** The app's configuration settings. */
object AppConfig {
    private val config = ConfigSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = config
}
