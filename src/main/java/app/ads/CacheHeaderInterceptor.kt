/*
 * An OkHttp interceptor that adds a Cache-Control header with max-age 604800 seconds to responses
 * that lack one. Headers the server did send stay as they are.
 */
package app.ads

import okhttp3.Interceptor
import okhttp3.Response

/** Lets the disk cache keep images whose server sent no caching headers, for a week. */
class CacheHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return if (response.header("Cache-Control") == null) {
            response.newBuilder().header("Cache-Control", "public, max-age=604800").build()
        } else {
            response
        }
    }
}
