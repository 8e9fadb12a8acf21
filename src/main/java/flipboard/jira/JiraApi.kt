/*
 * Retrofit calls to the issue tracker's REST API: create an issue, search users, attach report
 * files, then read an issue and its selected-section attachment back. The paths are relative, so
 * they resolve against the client's base URL. uploadAttachments takes the key or id that
 * createIssue returned.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The issue tracker's API that the report screen uses: each attachment is a "file" part under its own file name. */
interface JiraApi {
    @POST("rest/api/3/issue")
    fun createIssue(@Body issue: Issue): Single<IssueResponse>

    @GET("rest/api/3/user/search")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    /**
     * Each part name closes the quoted name and adds a filename, so the part header reads
     * name="file" with that filename. A null body is left out of the request, so any subset of the
     * files can be sent.
     */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("rest/api/3/issue/{issueKey}/attachments")
    fun uploadAttachments(
        @Path("issueKey") issueKey: String?,
        @Part("file\"; filename=\"feedItems.json") feedItems: RequestBody?,
        @Part("file\"; filename=\"selectedSection.json") sectionData: RequestBody?,
        @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody?,
        @Part("file\"; filename=\"tocData.json") tocData: RequestBody?,
        @Part("file\"; filename=\"sharedPreferences.json") sharedData: RequestBody?,
        @Part("file\"; filename=\"userPreferences.json") appConfig: RequestBody?,
        @Part("file\"; filename=\"userData.json") extensions: RequestBody?,
        @Part("file\"; filename=\"requestLog.json") requestLog: RequestBody?,
        @Part("file\"; filename=\"adRequests.json") adRequests: RequestBody?,
        @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody?,
        @Part("file\"; filename=\"experiments.txt") flipLog: RequestBody?,
        @Part("file\"; filename=\"network.json") netrics: RequestBody?,
        @Part("file\"; filename=\"appConfig.json") appConfigPreSerializedJsonObject: RequestBody?,
        @Part("file\"; filename=\"logs.txt") logs: RequestBody?
    ): Completable

    /** The issue of that id or key, with its attachments. */
    @GET("rest/api/3/issue/{issueIdOrKey}")
    suspend fun getIssue(@Path("issueIdOrKey") issueIdOrKey: String): Issue

    /** A "selectedSection.json" attachment, read from its content URL. */
    @GET
    suspend fun getSelectedSection(@Url url: String): SelectedSection
}
