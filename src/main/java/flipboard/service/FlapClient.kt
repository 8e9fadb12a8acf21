/*
 * Builds two Retrofit clients on the shared OkHttp client: api, on a copy that rewrites the user
 * placeholder on each request, and the issue tracker's, on the shared client unchanged. uid is a
 * function, so each request carries whoever is signed in at that moment.
 */
package flipboard.service

import flipboard.jira.JiraApi
import flipboard.model.FlapObjectResult
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client of the app's server at [baseUrl]: the paths of [FlipboardApi] name the user as
 * "{uid}", which is filled with the signed-in user's id on the way out. It builds on the app's
 * shared [baseClient].
 */
class FlapClient(baseUrl: String, private val baseClient: OkHttpClient, private val uid: () -> String) {

    /**
     * newBuilder shares the base client's connection pool and dispatcher, while the interceptor
     * belongs to this copy alone.
     */
    val httpClient: OkHttpClient = baseClient.newBuilder()
        .addInterceptor { chain ->
            val request = chain.request()
            // The braces arrive percent-encoded in the request URL, so the encoded placeholder is
            // what gets replaced, wherever it appears in the URL.
            val url = request.url.toString().replace("%7Buid%7D", uid())
            chain.proceed(request.newBuilder().url(url).build())
        }
        .build()

    val api: FlipboardApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FlipboardApi::class.java)

    /** The issue tracker's client, on the shared HTTP client; its base URL is the setting "jira_base_url". */
    private val jiraApi: JiraApi by lazy {
        Retrofit.Builder()
            .baseUrl(FlipboardPrefs.getPreferences().getString("jira_base_url", null) ?: "http://localhost:8081/")
            .client(baseClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(JiraApi::class.java)
    }

    fun jira(): JiraApi = jiraApi
    /** Fetches the board behind [section] again, with the sections the server gathered for it. */
    fun syncBoard(section: Section) = api.getBoards(section.boardId)

    /** Moves the user's magazine [moveTarget] right after [anchorTarget], or first without one, in the stored magazines as on the server. */
    fun moveMagazine(moveTarget: String?, anchorTarget: String?): Observable<FlapObjectResult<*>> {
        val user = FlipboardManager.instance.user
        // The local list changes at once; the server's move runs only when the returned Observable
        // is subscribed.
        user.findMagazine(moveTarget)?.let { moved ->
            user.magazines.remove(moved)
            // The anchor's index is read after the removal: moving C after A in [A, B, C] leaves
            // [A, B] with A at 0, so C goes to 1, giving [A, C, B]; an unknown anchor puts the
            // magazine first.
            user.magazines.add(user.findMagazine(anchorTarget)?.let { user.magazines.indexOf(it) + 1 } ?: 0, moved)
        }
        return api.moveMagazineAfter(moveTarget, anchorTarget)
    }
}
