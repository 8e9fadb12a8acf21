package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies received from the app's own servers and hands them back only to those hosts.
 */
class ServerCookieJar : CookieJar {

    private val serverHosts = listOf("api.newsapp.example", "beta.newsapp.example")
    var cookies = listOf<Cookie>()
        private set

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each response from these hosts replaces the whole stored list rather than merging into
        // it.
        if (serverHosts.contains(url.host)) {
            this.cookies = cookies
        }
    }

    /**
     * Cookies go only to the listed hosts, matched exactly on host name.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> = if (serverHosts.contains(url.host)) {
        cookies
    } else {
        listOf()
    }
}
