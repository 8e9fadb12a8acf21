package flipboard.service

/** Where the app's server is: the base URL kept in the settings (pref "flap_base_url"). */
object FlapEnvironment {
    const val BASE_URL_KEY = "flap_base_url"
    private const val DEFAULT_BASE_URL = "http://localhost:8080/"

    @JvmStatic
    fun getBaseUrl(): String = FlipboardPrefs.getPreferences().getString(BASE_URL_KEY, null) ?: DEFAULT_BASE_URL
}
