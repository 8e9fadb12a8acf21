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

import cp.c0_2;
import cp.e0_2;

import rk.m_2;

import up.b_2;

import xp.a_2;
import xp.c_2;
import xp.e_2;
import xp.f_2;
import xp.i_2;
import xp.k_2;
import xp.l_2;
import xp.o_2;
import xp.p_2;
import xp.q_2;
import xp.s_2;
import xp.t_2;
import xp.u_2;
import xp.w_2;
import xp.y_2;

/**
 * Declares the client's server endpoints. Paths containing {uid} carry no matching path parameter
 * in any method here, so that segment has to be filled in outside these declarations. Each method
 * states its request only through its annotations. The one exception is loginWithMagicLink, which
 * always uses the literal 0 in place of {uid}.
 */
public interface FlipboardApi {
    /**
     * Login sends username, password and forgetCurrentAccount as form fields, so none of the three
     * shows up in the URL.
     */
    @e_2
    @xp.o_2("v1/flipboard/login/{uid}")
    m_2<UserInfo> loginWithCredentials(@c_2("username") String username, @c_2("password") String password, @c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    @e_2
    m_2<AddFavoritesResponse> addCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sections);

    @o_2("v1/social/reply/{uid}")
    @e_2
    m_2<FlapObjectResult<Map<String, Object>>> replyToComment(@c_2("oid") String oid, @c_2("text") String text, @c_2("link") List<MentionLink> links, @c_2("parent") String parent, @t_2("force") boolean force);

    @o_2("v1/userstate/removeCarouselFavorites/{uid}")
    @e_2
    m_2<FlapObjectResult> removeCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sections);

    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsers();

    @o_2("v1/flipboard/requestMagicLink")
    m_2<FlapObjectResult> requestMagicLink(@t_2("email") String email);

    @f_2("v1/curator/contributorMagazines/{uid}")
    m_2<MagazineListResult> getContributorMagazines(@t_2("contributorid") String currentUserid);

    @o_2("v1/curator/createMagazine/{uid}")
    @e_2
    m_2<CreateMagazineResponse> createMagazine(@c_2("title") String title, @c_2("description") String description, @c_2("magazineVisibility") String magazineVisibility);

    @f_2("v1/community/unjoin/{uid}")
    m_2<CommunityListResult> unjoinCommunity(@t_2("target") String publicIdentifier);

    @f_2("v1/users/updateFeed/{uid}")
    m_2<e0_2> refreshFeedSections(@t_2("sections") String sectionIdentifiers);

    @e_2
    @xp.o_2("v1/flipboard/loginWithToken/{uid}")
    m_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String token, @c_2("tokenType") String tokenType);

    @f_2("v1/flipboard/sectionContentGuide/{uid}")
    m_2<ContentGuideResponse> getSectionContentGuide(@t_2("section") String section);

    /**
     * The headers say the body is deflate-compressed, form-encoded UTF-8. The caller must pass a
     * body that is already compressed, because nothing in this declaration compresses it. Revision
     * is a boxed Integer so that it can be left out.
     */
    @o_2("v1/social/putState/{uid}?type=user")
    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    m_2<UserState> putUserState(@t_2("userid") long userId, @t_2("revision") Integer revision, @a_2 c0_2 body);

    /**
     * Every updateBoard variant sends a GET with a version query parameter. Any call that changes
     * a board has to pass the version the client currently holds.
     */
    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardRanking(@t_2("boardId") String boardId, @t_2("addExclusion") List<String> addExclusions, @t_2("removeExclusion") List<String> removeExclusions, @t_2("ranking") String ranking, @t_2("version") int version);

    @f_2("v1/community/member/{uid}")
    m_2<CommunityListResult> getCommunityMembers(@t_2("ownerid") String publicIdentifier);

    @o_2("v1/flipboard/changePassword/{uid}")
    @e_2
    m_2<FlipboardBaseResponse> changePassword(@c_2("password") String password, @c_2("newPassword") String newPassword);

    /**
     * Revision is boxed, so a call can be made without giving a revision at all.
     */
    @f_2("v1/social/getState/{uid}?type=user")
    m_2<UserState> getUserState(@t_2("revision") Integer revision);

    /**
     * Each value in the varargs becomes its own edu_id parameter. For example, ("a","b") sends
     * edu_id=a&edu_id=b.
     */
    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsersById(@t_2("edu_id") String... edu_id);

    @o_2("v1/social/compose/{uid}")
    @e_2
    m_2<FlapObjectResult<String>> composeSocialPost(@c_2("message") String message, @c_2("service") String service, @c_2("url") String url, @c_2("sectionid") String sectionId, @c_2("target") List<String> targets, @c_2("link") List<MentionLink> links);

    @o_2("v1/flipboard/createBoard/{uid}")
    @e_2
    m_2<BoardsResponse> createBoard(@c_2("title") String title, @c_2("description") String description, @c_2("addSection") List<String> sections);

    /**
     * ts carries the caller's timestamp. undo=true sends the same type, entity and context in
     * order to reverse an earlier preference.
     */
    @f_2("v1/flipboard/negativePreferences/{uid}")
    m_2<FlapObjectResult> sendNegativePreference(@t_2("type") String type, @t_2("entity") String section, @t_2("context") String refSection, @t_2("ts") long timestamp, @t_2("undo") boolean undo);

    /**
     * fromIndex and toIndex are positions in the favorites list. The version parameter guards the
     * move in the same way as the other carousel calls.
     */
    @o_2("v1/userstate/moveCarouselFavorite/{uid}")
    @e_2
    m_2<FlapObjectResult> moveCarouselFavorite(@t_2("version") int version, @c_2("fromIndex") int fromIndex, @c_2("toIndex") int toIndex);

    @f_2("v1/social/activity/{uid}")
    m_2<CommentaryResult> getActivity(@t_2("oid") List<String> oids);

    @f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    m_2<RecommendedBoards> getRecommendedBoards();

    /**
     * The same endpoint as addCarouselSectionsOptOut. This one sends removeSections where that one
     * sends addSections, so the form field name alone decides which way the change goes.
     */
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    @e_2
    m_2<FavoritesResponse> optOutCarouselFavorites(@c_2("removeSections") Iterable<String> sections);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardSections(@t_2("boardId") String boardId, @t_2("addSection") List<String> addSections, @t_2("removeSection") List<String> removeSections, @t_2("version") int version);

    @o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    @e_2
    m_2<FlapObjectResult> moveMagazineAfter(@c_2("moveId") String magazineIdOfMovedMagazine, @c_2("anchorId") String anchorMagazineID);

    @f_2("v1/social/followers/{uid}?service=flipboard")
    m_2<UserListResult> getFollowers(@t_2("serviceUserid") String currentUserid, @t_2("pageKey") String page);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItem(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String itemUrl, @t_2("type") String flagType, @t_2("commentid") String commentId, @t_2("fuid") String fuid);

    @o_2("v1/flipboard/updateAccount/{uid}")
    @e_2
    m_2<UserInfo> updateAccount(@c_2("email") String email, @c_2("password") String password);

    /**
     * eTag and modifiedSince become conditional request headers, which lets the server answer that
     * the file has not changed. This variant returns a call object, whereas fetchStaticContent
     * returns a stream of the full response.
     */
    @f_2("v1/static/{fileName}")
    b_2<e0_2> fetchStaticFile(@s_2("fileName") String fileName, @i_2("If-None-Match") String eTag, @i_2("If-Modified-Since") String modifiedSince, @t_2("lang") String language, @t_2("locale") String locale);

    @f_2("v1/curator/acceptContributorInvite/{uid}")
    m_2<AcceptInviteResponse> acceptContributorInvite(@t_2("target") String magazineIdentifier, @t_2("inviteToken") String token);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSections(@t_2("q") String query, @t_2("see_more") String see_more);

    /**
     * The repeated key entries in the path and the repeated value parameters are matched up by
     * position. The order visibility, title, description, contributorsCanInviteOthers must stay in
     * line with the key order in the path.
     */
    @f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    m_2<FlipboardBaseResponse> editMagazine(@t_2("target") String target, @t_2("value") String visibility, @t_2("value") String title, @t_2("value") String description, @t_2("value") boolean contributorsCanInviteOthers);

    @f_2("v1/social/getMyThanksLists/{uid}")
    m_2<MyListResult> getMyThanksLists(@t_2("pageKey") String page);

    @f_2("v1/social/unfollow/{uid}")
    m_2<FlapObjectResult> unfollow(@t_2("serviceUserid") List<String> currentUserid, @t_2("service") String service, @t_2("username") String username);

    /**
     * The report travels as the request body, and its type and query id go as query parameters.
     */
    @xp.o_2("v1/social/flagAd/{uid}")
    m_2<AdReportResponse> flagAd(@t_2("queryId") String queryId, @t_2("section") String refSection, @t_2("type") String reportType, @t_2("needsSignedUrl") boolean needsSignedUrl, @a_2 AdReportingBodyFlapWrapper body);

    /**
     * Posts to the same path as addCarouselFavorites, but with a single sectionId, title and
     * imageURL in place of a list of sections.
     */
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    @e_2
    m_2<AddFavoritesResponse> addCarouselSection(@t_2("version") int version, @c_2("sectionId") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageURL);

    @xp.o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    m_2<FlapObjectResult<String>> uploadAvatar(@a_2 c0_2 avatar);

    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    @e_2
    m_2<FavoritesResponse> addCarouselSectionsOptOut(@c_2("addSections") Iterable<String> sections);

    @f_2("v1/social/unblock/{uid}")
    m_2<FlapObjectResult> unblockUsers(@t_2("serviceUserid") List<String> unblockList, @t_2("service") String service);

    @o_2("v1/social/replyRemove/{uid}")
    @e_2
    m_2<FlapObjectResult<Map<String, Object>>> removeReply(@c_2("oid") String oid, @c_2("target") String target);

    @f_2("v1/social/flagItem/{uid}?type=reportUser")
    m_2<FlipboardBaseResponse> reportUser(@t_2("fuid") String fuid, @t_2("section") String visitedUserId);

    @f_2("v1/community/join/{uid}")
    m_2<CommunityListResult> joinCommunity(@t_2("target") String publicIdentifier);

    /**
     * The pageKey is sent as given, with no further encoding, so the caller must pass a value that
     * is already URL-encoded.
     */
    @w_2
    @xp.o_2("v1/users/updateFeed/{uid}")
    m_2<e0_2> updateFeedPage(@t_2("sections") String sectionIdentifiers, @t_2("limit") int limit, @t_2(encoded = true, value = "pageKey") String page, @t_2("ngl") boolean ngl);

    @f_2("v1/curator/magazineContributors/{uid}")
    m_2<ContributorsResponse> getMagazineContributors(@t_2("sectionid") String sectionIdentifier);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSectionsWithCount(@t_2("q") String term, @t_2("aggregate_result_count") Integer resultCount);

    @f_2("v1/social/registerNotification/{uid}")
    m_2<FlapObjectResult> registerNotification(@t_2("registrationId") String registrationId);

    @xp.o_2("v1/flipboard/logout/{uid}")
    m_2<Object> logout();

    /**
     * The fixed query asks for a non-streamed reply with the cache flushed, which is why it
     * returns a parsed FeedItemStream and not a raw body.
     */
    @xp.o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    m_2<FeedItemStream> updateFeedFlushCache(@t_2("sections") String sectionIdentifiers);

    @f_2("v1/userstate/getCarouselFavorites/{uid}")
    m_2<FavoritesResponse> getCarouselFavorites(@t_2("version") int version, @t_2("localTime") long localTime);

    @f_2("v1/packages/listPackages/{uid}")
    m_2<ListStoryboardsResponse> listStoryboards();

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addSectionToBoard(@t_2("boardId") String boardId, @t_2("addSection") String sectionId, @t_2("version") int version);

    /**
     * queries adds arbitrary extra query parameters next to the named ones. Keys in it that repeat
     * a named parameter are sent twice.
     */
    @xp.o_2("v1/users/updateFeed/{uid}")
    @w_2
    m_2<e0_2> updateFeedWithCovers(@t_2("sections") String sectionIdentifiers, @t_2("wasAutoRefresh") boolean autoRefresh, @t_2("limit") int limit, @t_2("coverSections") String topicCovers, @t_2("ngl") boolean ngl, @u_2 Map<String, Object> queries, @a_2 c0_2 body);

    @f_2("v1/social/vote/{uid}")
    m_2<FlapObjectResult> voteOnItem(@t_2("oid") String oid, @t_2("vote") String voteType);

    @e_2
    @xp.o_2("v1/social/unreadCount/{uid}")
    m_2<UnreadNotificationsResponse> getUnreadCount(@c_2("service") String flipboardService);

    /**
     * Drops nostream=true, unlike searchSections, and returns the raw body without parsing it.
     */
    @f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    m_2<e0_2> searchSectionsMedium(@t_2("q") String term, @t_2("see_more") String seeMore);

    @f_2("v1/social/reserveURL/{uid}")
    m_2<FlapObjectResult<String>> reserveUrl();

    @f_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoardWithTopic(@t_2("title") String title, @t_2("rootTopic") String topicString, @t_2("addSection") List<String> sections);

    @xp.o_2("v1/social/unlike/{uid}")
    m_2<FlapObjectResult> unlike(@t_2("oid") String itemID);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addBoardExclusion(@t_2("boardId") String boardId, @t_2("addExclusion") String excludeFilter, @t_2("version") int version);

    @f_2("v1/social/sectionSearch/{uid}")
    m_2<e0_2> searchSectionsByQuery(@t_2("q") String term);

    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getBoards(@t_2("boardIds") String boardIds);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardRemoveSections(@t_2("boardId") String boardId, @t_2("removeSection") List<String> sectionIds, @t_2("addExclusion") List<String> exclusions, @t_2("version") int version);

    @f_2("v1/social/block/{uid}")
    m_2<FlapObjectResult> blockUsers(@t_2("serviceUserid") List<String> blockablesList, @t_2("service") String flipboardService);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> removeSectionFromBoard(@t_2("boardId") String boardId, @t_2("removeSection") String sid, @t_2("version") int version);

    @f_2("v1/flipboard/checkUsername/{uid}")
    m_2<CheckUsernameResponse> checkUsername(@t_2("username") String username);

    @xp.o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
    @e_2
    m_2<UserInfo> connectWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String ssoServer);

    @f_2("v1/social/unregisterNotification/{uid}")
    m_2<FlapObjectResult> unregisterNotification(@t_2("userid") String obfuscatedUserid, @t_2("registrationId") String registrationId);

    @xp.o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
    @e_2
    m_2<UserInfo> loginWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String ssoServer);

    @xp.o_2("v1/social/like/{uid}")
    m_2<FlapObjectResult> like(@t_2("oid") String itemID);

    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getUserBoards();

    /**
     * Uploads the image bytes as the body, with the target width and height given as query
     * parameters.
     */
    @xp.o_2("v1/social/imageURL/{uid}")
    m_2<FlapObjectResult<String>> requestImageUrl(@t_2("width") int width, @t_2("height") int height, @t_2("reserved") String reserved, @a_2 c0_2 imageStream);

    @f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    m_2<UserInfo> getUserInfo(@t_2("revisions") int revisions);

    @f_2("v1/community/members/{uid}?filter=experts")
    m_2<ContributorsResponse> getExpertMembers(@t_2("target") String target, @t_2("limit") int limit, @t_2("pageKey") String page);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardDetails(@t_2("boardId") String boardId, @t_2("title") String title, @t_2("description") String description, @t_2("version") int version);

    @xp.o_2("v1/flipboard/updateEmail/{uid}")
    @e_2
    m_2<FlapObjectResult<String>> updateEmail(@c_2("email") String email);

    @f_2("v1/social/comments/{uid}")
    m_2<CommentaryResult> getComments(@t_2("oid") String itemID);

    /**
     * A multipart upload to an absolute postUrl, so it bypasses the base API path. Each part is
     * named by its file name, and cookies are sent as Cookie header values.
     */
    @l_2
    @p_2
    m_2<up.t_2<e0_2>> uploadItemBundle(@y_2 String postUrl, @i_2("Cookie") Set<String> cookies, @q_2("screenshot.jpg") c0_2 bytes, @q_2("ad.json") c0_2 bytes2, @q_2("metadata.json") c0_2 bytes3);

    /**
     * The event_data.rootTopic field name contains a dot and is sent exactly as written.
     */
    @xp.o_2("v1/social/shortenSection/{uid}")
    @e_2
    m_2<ShortenSectionResponse> shortenSection(@c_2("sectionid") String sectionIdentifier, @c_2("title") String title, @c_2("imageURL") String imageURL, @c_2("createAction") String createAction, @c_2("event_data.rootTopic") String rootTopic);

    /**
     * slToken is sent as a header, not as a form field.
     */
    @xp.o_2("v1/flipboard/connect/{uid}")
    @e_2
    m_2<UserInfo> connectAccount(@c_2("email") String email, @c_2("realName") String name, @c_2("password") String password, @c_2("image") String image, @c_2("from") String from, @i_2("SL-Token") String slToken);

    @xp.o_2("v1/flipboard/updateAccountProfile/{uid}")
    @e_2
    m_2<UserInfo> updateAccountProfile(@c_2("realName") String realName, @c_2("image") String avatarUrl, @c_2("description") String description, @c_2("username") String username, @c_2("generateUsername") boolean generateUsername);

    @f_2("v1/flipboard/checkEmail/{uid}")
    m_2<CheckEmailResponse> checkEmail(@t_2("email") String email);

    /**
     * Same path and conditional headers as fetchStaticFile. This version also accepts extra query
     * parameters and exposes the full response wrapper.
     */
    @f_2("v1/static/{fileName}")
    m_2<up.t_2<e0_2>> fetchStaticContent(@s_2("fileName") String fileName, @i_2("If-None-Match") String eTag, @i_2("If-Modified-Since") String modifiedSince, @t_2("lang") String language, @t_2("locale") String locale, @u_2 Map<String, Object> queries);

    @f_2("v1/social/blocks/{uid}")
    m_2<BlockedUsersResponse> getBlockedUsers(@t_2("service") String flipboardService);

    @f_2("v1/static/contentGuide.json?premium=1")
    m_2<ConfigContentGuide> getContentGuideConfig();

    /**
     * The path uses 0 instead of {uid}, and the email and token go in the query string.
     */
    @xp.o_2("v1/flipboard/loginWithMagicLink/0")
    m_2<UserInfo> loginWithMagicLink(@t_2("email") String email, @t_2("token") String token);

    @e_2
    @xp.o_2("v1/social/lengthenURL/{uid}")
    m_2<LengthenURLResponse> lengthenUrl(@c_2("url") String shortUrl);

    /**
     * The fixed pageKey=local makes the lists endpoint return nearby places for the given latitude
     * and longitude.
     */
    @f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    m_2<NearbyLocationResponse> getNearbyLocations(@t_2("lat") double lat, @t_2("lon") double lon);

    @f_2("v1/community/members/{uid}")
    m_2<ContributorsResponse> getCommunityMemberPage(@t_2("target") String publicIdentifier, @t_2("limit") int limit, @t_2("pageKey") String page);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addMagazinesToBoard(@t_2("boardId") String boardId, @t_2("addMagazines") List<String> magazines, @t_2("version") int version);

    @f_2("v1/social/commentary/{uid}")
    m_2<CommentaryResult> getCommentary(@t_2("oid") List<String> oids, @t_2("global") boolean global);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItemWithType(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String itemUrl, @t_2("type") String flagType);

    @f_2("v1/social/follow/{uid}")
    m_2<FlapObjectResult> follow(@t_2("serviceUserid") List<String> currentUserid, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagSectionItem(@t_2("section") String section, @t_2("type") String flagType);

    @f_2("v1/flipboard/customizeBoard/{uid}")
    m_2<CustomizeBoardResponse> getCustomizeBoard(@t_2("topicId") String topicId);

    @f_2("v1/curator/magazines/{uid}")
    m_2<MagazineListResult> getMagazines(@t_2("ownerid") String currentUser);

    /**
     * The same endpoint as updateAccountProfile, sending only the privateProfile flag.
     */
    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> setPrivateProfile(@c_2("privateProfile") boolean privateProfile);

    @f_2("v1/flipboard/deleteBoards/{uid}")
    m_2<FlipboardBaseResponse> deleteBoards(@t_2("boardId") List<String> boardIds);

    @e_2
    @xp.o_2("v1/social/shortenURL/{uid}")
    m_2<ShortenURLResponse> shortenUrl(@c_2("url") String url, @c_2("oid") String itemID);
}
