/*
 * Declares the Retrofit service for the Flipboard server: each method maps to one HTTP request
 * built from its annotations for path, query, form fields, headers and body. Observable methods
 * send their request when subscribed and emit the parsed reply; the one Call method sends only
 * when executed or enqueued. @FormUrlEncoded methods put @Field values in a urlencoded body, and
 * list- or array-typed @Query and @Field parameters repeat once per element. Null values for boxed
 * or object @Query, @Field and @Header parameters are left out of the request, while primitives
 * are always sent. Several methods share one endpoint and differ only in which parameters they
 * send.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FlipboardApi {
    /**
     * forgetCurrentAccount is a boxed Boolean, so null leaves the field out of the form, while
     * true or false is sent as text.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> loginWithCredentials(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * version goes in the query string and the sections go in the form body, one "sections" field
     * per list element, so an empty list sends no sections field.
     */
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    @FormUrlEncoded
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * Each MentionLink becomes its own "link" field, converted to a string by the configured
     * converters (toString by default). A null parent drops that field, and force is always sent.
     */
    @POST("v1/social/reply/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Map<String, Object>>> replyToComment(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links, @Field("parent") String parent, @Query("force") boolean force);

    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * The leading slash starts this path at the host root, so any path part of the base URL is
     * dropped; getEduUsersById works the same way.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * A POST whose only input is a query parameter, so no form fields are sent.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String currentUserid);

    @POST("v1/curator/createMagazine/{uid}")
    @FormUrlEncoded
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> unjoinCommunity(@Query("target") String publicIdentifier);

    /**
     * sections is a single string, so several identifiers must already be joined by the caller.
     * The reply is returned raw for the caller to parse.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeedSections(@Query("sections") String sectionIdentifiers);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String token, @Field("tokenType") String tokenType);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String section);

    /**
     * The fixed headers declare a deflate-compressed urlencoded body, and Retrofit does not
     * compress, so the RequestBody must already hold deflated form data. A null revision is
     * omitted from the query, which already contains type=user from the path.
     */
    @POST("v1/social/putState/{uid}?type=user")
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    /**
     * One of several methods on updateBoard that differ only in the parameters they send. Null
     * ranking or lists drop out, each list repeats per element, and version is always sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRanking(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String publicIdentifier);

    @POST("v1/flipboard/changePassword/{uid}")
    @FormUrlEncoded
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * Counterpart of putUserState; a null revision sends no revision parameter.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * The varargs array becomes one edu_id parameter per element, so ("a", "b") yields
     * edu_id=a&edu_id=b, and null elements are skipped.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... edu_id);

    /**
     * targets and links each repeat their field per element; null scalar fields such as url or
     * sectionid are left out of the form.
     */
    @POST("v1/social/compose/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<String>> composeSocialPost(@Field("message") String message, @Field("service") String service, @Field("url") String url, @Field("sectionid") String sectionId, @Field("target") List<String> targets, @Field("link") List<MentionLink> links);

    @POST("v1/flipboard/createBoard/{uid}")
    @FormUrlEncoded
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> sections);

    /**
     * ts and undo are primitives and are always sent; refSection may be null to omit context.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> sendNegativePreference(@Query("type") String type, @Query("entity") String section, @Query("context") String refSection, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * Both indices travel in the form body and version in the query string.
     */
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> oids);

    /**
     * The fixed injectLocal=true is part of every request, and the method takes no arguments.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Same endpoint as addCarouselSectionsOptOut; this method sends removeSections fields, that
     * one sends addSections, one field per element of the Iterable.
     */
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    @FormUrlEncoded
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> sections);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult> moveMagazineAfter(@Field("moveId") String magazineIdOfMovedMagazine, @Field("anchorId") String anchorMagazineID);

    /**
     * service is fixed in the path's query; a null pageKey sends no pageKey parameter.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String currentUserid, @Query("pageKey") String page);

    /**
     * commentid and fuid are omitted when null, so this method covers flags with or without them.
     * flagItemWithType and flagSectionItem hit the same endpoint with fewer parameters.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String itemUrl, @Query("type") String flagType, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @POST("v1/flipboard/updateAccount/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * Returns a Call, so nothing is sent until the caller executes or enqueues it. Any status,
     * including 304 Not Modified, arrives as a Response rather than an error. A null eTag or
     * modifiedSince omits that conditional header.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String modifiedSince, @Query("lang") String language, @Query("locale") String locale);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptContributorInvite(@Query("target") String magazineIdentifier, @Query("inviteToken") String token);

    /**
     * The fixed nostream=true makes the reply parse whole into a SearchResultStream; a null
     * see_more omits that parameter.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String see_more);

    /**
     * The four key parameters in the path pair with the four value parameters in argument order
     * (visibility, title, description, then the boolean), because query values are appended in
     * declaration order. A null string would drop its value and shift every later value onto the
     * wrong key, so each must be non-null.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(@Query("target") String target, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String page);

    /**
     * serviceUserid repeats once per list element, so several users go in one request; follow
     * takes the same parameters.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> currentUserid, @Query("service") String service, @Query("username") String username);

    /**
     * Mixes query parameters with a body that the configured converter serializes from the wrapper
     * object.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId, @Query("section") String refSection, @Query("type") String reportType, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper body);

    /**
     * Same endpoint as addCarouselFavorites, but it sends one section as sectionId with its title
     * and image instead of a sections list.
     */
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    @FormUrlEncoded
    Observable<AddFavoritesResponse> addCarouselSection(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageURL);

    /**
     * The RequestBody is sent as given, so its media type is set by the caller.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody avatar);

    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    @FormUrlEncoded
    Observable<FavoritesResponse> addCarouselSectionsOptOut(@Field("addSections") Iterable<String> sections);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> unblockList, @Query("service") String service);

    @POST("v1/social/replyRemove/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String target);

    /**
     * type is fixed in the path, so only fuid and the visited section vary.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String visitedUserId);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String publicIdentifier);

    @Streaming
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeedPage(@Query("sections") String sectionIdentifiers, @Query("limit") int limit, @Query(encoded = true, value = "pageKey") String page, @Query("ngl") boolean ngl);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionIdentifier);

    /**
     * Same endpoint as searchSections; a null resultCount omits aggregate_result_count.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsWithCount(@Query("q") String term, @Query("aggregate_result_count") Integer resultCount);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    /**
     * Typed as Object, so the reply becomes whatever generic structure the converter builds for
     * Object.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Fixes nostream=1 and flushCache=1, and parses the reply whole into a FeedItemStream instead
     * of streaming it.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedFlushCache(@Query("sections") String sectionIdentifiers);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listStoryboards();

    /**
     * Single-value form of updateBoardSections: one addSection string instead of lists.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId, @Query("addSection") String sectionId, @Query("version") int version);

    /**
     * Sends fixed query parameters, every entry of the map as name=value, and a request body.
     * Retrofit rejects a null key or value in the map with an exception. The reply is streamed and
     * must be closed by its reader.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedWithCovers(@Query("sections") String sectionIdentifiers, @Query("wasAutoRefresh") boolean autoRefresh, @Query("limit") int limit, @Query("coverSections") String topicCovers, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queries, @Body RequestBody body);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteOnItem(@Query("oid") String oid, @Query("vote") String voteType);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String flipboardService);

    /**
     * Without nostream, the reply is kept raw as a ResponseBody for the caller to parse, unlike
     * searchSections.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String term, @Query("see_more") String seeMore);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * Unlike createBoard, this is a GET, so title, topic and sections go in the query string, with
     * sections repeated per element.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithTopic(@Query("title") String title, @Query("rootTopic") String topicString, @Query("addSection") List<String> sections);

    /**
     * A POST carrying only a query parameter and no body; like works the same way.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String itemID);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String excludeFilter, @Query("version") int version);

    /**
     * Sends only q, without the fixed category or nostream parameters of the other searches.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsByQuery(@Query("q") String term);

    /**
     * boardIds is a single string, so several ids must be joined by the caller; getUserBoards
     * sends no boardIds.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSections(@Query("boardId") String boardId, @Query("removeSection") List<String> sectionIds, @Query("addExclusion") List<String> exclusions, @Query("version") int version);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> blockablesList, @Query("service") String flipboardService);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeSectionFromBoard(@Query("boardId") String boardId, @Query("removeSection") String sid, @Query("version") int version);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * Sends the same fields as loginWithSso, but to the connect endpoint.
     */
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connectWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String ssoServer);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String obfuscatedUserid, @Query("registrationId") String registrationId);

    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> loginWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String ssoServer);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> like(@Query("oid") String itemID);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getUserBoards();

    /**
     * width and height are always sent and a null reserved is dropped; the image bytes form the
     * POST body.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> requestImageUrl(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody imageStream);

    /**
     * states=user and refreshFlipboard=true are fixed, and revisions is a primitive, so it is
     * always sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    /**
     * Fixes filter=experts; otherwise it pages like getCommunityMemberPage, where a null pageKey
     * is left out.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String page);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    /**
     * Sends only the address; changeEmail also sends the password and returns UserInfo.
     */
    @POST("v1/flipboard/updateEmail/{uid}")
    @FormUrlEncoded
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /** Moves the account to a new e-mail address; the current password confirms it. */
    @POST("v1/flipboard/changeEmail/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> changeEmail(@Field("email") String email, @Field("password") String password);

    /**
     * Takes one item id, whereas getActivity and getCommentary take lists.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String itemID);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadItemBundle(@Url String postUrl, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody bytes, @Part("ad.json") RequestBody bytes2, @Part("metadata.json") RequestBody bytes3);

    /**
     * event_data.rootTopic is sent literally as the form field name, dot included.
     */
    @POST("v1/social/shortenSection/{uid}")
    @FormUrlEncoded
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionIdentifier, @Field("title") String title, @Field("imageURL") String imageURL, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    /**
     * SL-Token travels as a header while the account details are form fields; a null token omits
     * the header.
     */
    @POST("v1/flipboard/connect/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String name, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    /**
     * Same endpoint as setPrivateProfile; generateUsername is always sent, while null strings are
     * left out of the form.
     */
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    @FormUrlEncoded
    Observable<UserInfo> updateAccountProfile(@Field("realName") String realName, @Field("image") String avatarUrl, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * Observable counterpart of fetchStaticFile that also takes extra query entries. It wraps the
     * body in Response, so a 304 arrives as a value rather than an error.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> fetchStaticContent(@Path("fileName") String fileName, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String modifiedSince, @Query("lang") String language, @Query("locale") String locale, @QueryMap Map<String, Object> queries);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String flipboardService);

    /**
     * The file name and premium=1 are fixed, and the JSON is parsed into a ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    /**
     * The path ends in a literal 0 instead of the {uid} segment the other paths carry.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String shortUrl);

    /**
     * lat and lon are written with Java's default double formatting.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMemberPage(@Query("target") String publicIdentifier, @Query("limit") int limit, @Query("pageKey") String page);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addMagazinesToBoard(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazines, @Query("version") int version);

    /**
     * oid repeats once per list element, and global is always sent.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid, @Query("section") String section, @Query("url") String itemUrl, @Query("type") String flagType);

    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> currentUserid, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSectionItem(@Query("section") String section, @Query("type") String flagType);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> getCustomizeBoard(@Query("topicId") String topicId);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String currentUser);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> setPrivateProfile(@Field("privateProfile") boolean privateProfile);

    /**
     * A GET whose boardId repeats once per list element.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String itemID);

    @FormUrlEncoded
    @POST("v1/social/markUnread/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> markUnread(@Field("sectionid") String sectionId, @Field("oid") List<String> itemIds);
    // Called by the flip panel and the magazine picker (mags)
    @GET("v1/community/list/{uid}")
    Observable<CommunityListResult> getCommunities(@Query("userid") String userid);

    /** A URL to send one image to; the answer's result. */
    @GET("v1/flipboard/requestUploadUrl/{uid}")
    Observable<FlapObjectResult<String>> requestUploadUrl();

    /** Sends an image to the URL requestUploadUrl handed out; the result is the URL it is kept at. */
    @PUT
    Observable<FlapObjectResult<String>> upload(@Url String uploadUrl, @Body RequestBody image);

    /**
     * magazineTargets and mentions each repeat their field per element; a null esn is omitted.
     */
    @FormUrlEncoded
    @POST("v1/social/shareToMagazines/{uid}")
    Observable<FlapObjectResult<String>> shareToMagazines(@Field("text") String caption, @Field("service") String service, @Field("url") String url, @Field("esn") String esn, @Field("target") List<String> magazineTargets, @Field("mentions") List<MentionLink> mentions);
    /** Stories like those of a section, streamed as feed items (groups whose children are the stories). */
    @GET("v1/content/relatedStories/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("section") String sectionId);

    /**
     * The reply is kept as a generic map rather than a typed response.
     */
    @GET("v1/curator/resetMagazineCover/{uid}")
    Observable<Map<String, Object>> resetMagazineCover(@Query("target") String magazineTarget);

    @GET("v1/curator/deleteMagazine/{uid}")
    Observable<FlipboardBaseResponse> deleteMagazine(@Query("target") String magazineTarget);
    /** Takes the contributor [contributorid] off the magazine [target]. */
    @GET("v1/curator/removeContributor/{uid}")
    Observable<Map<String, Object>> removeContributor(@Query("target") String magazineTarget, @Query("contributorid") String contributorId);

    /** The link that makes whoever opens it a contributor of the magazine [target]; only its owner gets it. */
    @GET("v1/curator/contributorInviteLink/{uid}")
    Observable<FlapObjectResult<String>> getContributorInviteLink(@Query("target") String target);
}
