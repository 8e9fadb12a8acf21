package flipboard.service

import flipboard.model.ConfigSetting

/** The app's configuration settings. */
object AppConfig {
    private val config = ConfigSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = config

    /** The same settings, as the pre-roll ad manager asks for them. */
    @JvmStatic
    fun settings(): ConfigSetting = config
}
