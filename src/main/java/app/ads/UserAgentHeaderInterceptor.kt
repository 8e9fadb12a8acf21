/*
 * An OkHttp interceptor that sets the User-Agent header from the system property.
 */
package app.ads

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the system's HTTP user agent with each download. */
class UserAgentHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // When the http.agent property is unset, the request goes on unchanged.
        val agent = System.getProperty("http.agent") ?: return chain.proceed(chain.request())
        // header() replaces any User-Agent the request already carried instead of adding a second
        // one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", agent).build())
    }
}
