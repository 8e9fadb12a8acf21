// Stand-in for the ad SDKs' start-up, which is not rebuilt (ad services get plain stand-ins): it only
// records that the app asked for it.
package tools

object AdsBootstrap {
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize() {
        isInitialized = true
    }
}
