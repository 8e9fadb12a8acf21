package app.res;

/** View ids of the app's layouts, by the names the code uses. */
public final class IdRes {
    public static final int action_list_item_title = R.id.action_list_item_title;
    public static final int action_list_item_description = R.id.action_list_item_description;
    public static final int action_list_item_icon = R.id.action_list_item_icon;
    public static final int action_list_item_selected_icon = R.id.action_list_item_selected_icon;
    public static final int info_button = R.id.info_button;
    public static final int empty_list_state_recycler_view = R.id.empty_list_state_recycler_view;
    public static final int empty_list_state_empty_state_view = R.id.empty_list_state_empty_state_view;
    public static final int popoverHint = R.id.popoverHint;
    public static final int popoverClose = R.id.popoverClose;
    public static final int toolbar = R.id.toolbar;
    public static final int bottom_sheet = R.id.bottom_sheet;
    public static final int menu_report_bug = R.id.menu_report_bug;
    public static final int menu_settings = R.id.menu_settings;
    public static final int toolbar_busy_view = R.id.toolbar_busy_view;
    public static final int toolbar_up_text = R.id.toolbar_up_text;
    public static final int menu_dfp_debug = R.id.menu_dfp_debug;
    public static final int menu_reader_mode = R.id.menu_reader_mode;
    public static final int menu_like = R.id.menu_like;
    public static final int menu_comment = R.id.menu_comment;
    public static final int menu_share = R.id.menu_share;
    public static final int menu_open_commentary = R.id.menu_open_commentary;
    public static final int menu_share_link = R.id.menu_share_link;
    public static final int menu_save = R.id.menu_save;
    public static final int menu_view_on_web = R.id.menu_view_on_web;
    public static final int menu_mute = R.id.menu_mute;
    public static final int menu_hide = R.id.menu_hide;
    public static final int menu_mark_unread = R.id.menu_mark_unread;
    // Used by the magazine, share, follow, group and article screens (mags)
    public static final int caption_edit_text = R.id.caption_edit_text;
    public static final int contributorAvatar = R.id.contributor_avatar;
    public static final int contributorFollowButton = R.id.contributor_follow_button;
    public static final int contributorSubtitle = R.id.contributor_subtitle;
    public static final int contributorTitle = R.id.contributor_title;
    public static final int groupContributorsDescription = R.id.group_contributors_description;
    public static final int groupContributorsTab = R.id.group_contributors_tab;
    public static final int groupContributorsTitle = R.id.group_contributors_title;
    public static final int groupContributorsViewPager = R.id.group_contributors_view_pager;
    public static final int loadingIndicator = R.id.loading_indicator;
    public static final int magazine_picker_container = R.id.magazine_picker_container;
    public static final int progressBar = R.id.progress_bar;
    public static final int socialBar = R.id.social_bar;
    public static final int webView = R.id.web_view;
    public static final int mraid_view = R.id.mraid_view;
    public static final int fragment_container = R.id.fragment_container;

    // account screen
    public static final int update_account_name = R.id.update_account_name;
    public static final int update_account_username = R.id.update_account_username;
    public static final int update_account_bio = R.id.update_account_bio;
    public static final int update_account_name_input = R.id.update_account_name_input;
    public static final int update_account_username_input = R.id.update_account_username_input;
    public static final int update_account_bio_input = R.id.update_account_bio_input;
    public static final int update_account_private_container = R.id.update_account_private_container;
    public static final int update_account_private_switch = R.id.update_account_private_switch;
    public static final int update_account_save = R.id.update_account_save;
    public static final int update_account_avatar = R.id.update_account_avatar;
    public static final int update_account_avatar_subtitle = R.id.update_account_avatar_subtitle;
    public static final int update_account_help = R.id.update_account_help;
    // home carousel
    public static final int header_title = R.id.header_title;
    public static final int board_title = R.id.board_title;
    public static final int board_subtitle = R.id.board_subtitle;
    // board creator
    public static final int board_creator_mask = R.id.board_creator_mask;
    public static final int board_creator_search_icon = R.id.board_creator_search_icon;
    public static final int board_creator_input = R.id.board_creator_input;
    public static final int board_creator_bottom_line = R.id.board_creator_bottom_line;
    public static final int board_creator_boards_list = R.id.board_creator_boards_list;
    public static final int board_creator_loading_indicator = R.id.board_creator_loading_indicator;
    public static final int board_creator_loading_failed_viewstub = R.id.board_creator_loading_failed_viewstub;
    public static final int loading_failed_title = R.id.loading_failed_title;
    public static final int loading_failed_subtitle = R.id.loading_failed_subtitle;
    public static final int loading_failed_action_button = R.id.loading_failed_action_button;
    // search screen
    public static final int search_result_general_image_view = R.id.search_result_general_image_view;
    public static final int search_result_general_subtitle_text = R.id.search_result_general_subtitle_text;
    public static final int search_result_general_title_text = R.id.search_result_general_title_text;
    public static final int search_result_header_separator = R.id.search_result_header_separator;
    public static final int search_result_header_title = R.id.search_result_header_title;
    public static final int search_result_loading_spinner = R.id.search_result_loading_spinner;
    public static final int search_result_magazine_author_text = R.id.search_result_magazine_author_text;
    public static final int search_result_magazine_image_view = R.id.search_result_magazine_image_view;
    public static final int search_result_magazine_metrics_text = R.id.search_result_magazine_metrics_text;
    public static final int search_result_magazine_title_text = R.id.search_result_magazine_title_text;
    public static final int search_result_more_item_text = R.id.search_result_more_item_text;
    public static final int search_result_story_attribution_text = R.id.search_result_story_attribution_text;
    public static final int search_result_story_image_view = R.id.search_result_story_image_view;
    public static final int search_result_story_title_text = R.id.search_result_story_title_text;
    public static final int search_result_topic_tag = R.id.search_result_topic_tag;
    public static final int suggested_header_clear_text = R.id.suggested_header_clear_text;
    public static final int suggested_header_title_text = R.id.suggested_header_title_text;
    public static final int suggested_item_text_view = R.id.suggested_item_text_view;
    public static final int typeahead_item_image = R.id.typeahead_item_image;
    public static final int typeahead_item_text = R.id.typeahead_item_text;
    // edit-home sheet rows (home)
    public static final int section_item_image = R.id.section_item_image;
    public static final int section_item_title = R.id.section_item_title;
    public static final int section_item_title_icon = R.id.section_item_title_icon;
    public static final int section_item_personalize = R.id.section_item_personalize;
    public static final int section_item_remove = R.id.section_item_remove;
    public static final int section_item_reorder_handle = R.id.section_item_reorder_handle;
    public static final int actionPrivacyToggle = R.id.action_privacy_toggle;
    // Invite card (InviteView)
    public static final int invite_cover = R.id.invite_cover;
    public static final int invite_background_image = R.id.invite_background_image;
    public static final int invite_title = R.id.invite_title;
    public static final int invite_author_avatar = R.id.invite_author_avatar;
    public static final int invite_author = R.id.invite_author;
    // Used by the change password screen (UpdatePasswordView)
    public static final int update_password_existing_input_layout = R.id.update_password_existing_input_layout;
    public static final int update_password_existing = R.id.update_password_existing;
    public static final int update_password_new_input_layout = R.id.update_password_new_input_layout;
    public static final int update_password_new = R.id.update_password_new;
    public static final int update_password_button = R.id.update_password_button;
    // topic picker
    public static final int topic_picker_login = R.id.topic_picker_login;
    public static final int topic_picker_continue = R.id.topic_picker_continue;
    public static final int topic_picker_legal_info = R.id.topic_picker_legal_info;
    public static final int topic_picker_retry = R.id.topic_picker_retry;
    public static final int topic_picker_list = R.id.topic_picker_list;
    // first launch
    public static final int splash_background = R.id.splash_background;
    public static final int splash_second_row_square = R.id.splash_second_row_square;
    public static final int splash_third_row_rectangle = R.id.splash_third_row_rectangle;
    public static final int splash_bottom_area = R.id.splash_bottom_area;
    public static final int splash_logo = R.id.splash_logo;
    public static final int splash_header = R.id.splash_header;
    public static final int splash_subheader = R.id.splash_subheader;
    public static final int splash_continue_button = R.id.splash_continue_button;
    public static final int intro_continue_button = R.id.intro_continue_button;
    public static final int intro_title = R.id.intro_title;
    // section item cards
    public static final int item_excerpt = R.id.item_excerpt;
    public static final int item_image = R.id.item_image;
    public static final int item_image_attribution = R.id.item_image_attribution;
    public static final int item_title = R.id.item_title;
    public static final int item_buttons_container = R.id.item_buttons_container;
    public static final int item_flip_button = R.id.item_flip_button;
    public static final int item_overflow_button = R.id.item_overflow_button;
    public static final int item_attribution = R.id.item_attribution;
    // item action bar attribution (detail)
    public static final int attribution_avatar = R.id.attribution_avatar;
    public static final int attribution_badge = R.id.attribution_badge;
    public static final int attribution_title = R.id.attribution_title;
    public static final int attribution_subtitle = R.id.attribution_subtitle;
    // reading history
    public static final int view_history_action_bar_back_button = R.id.view_history_action_bar_back_button;
    public static final int view_history_action_bar_search_edit_text = R.id.view_history_action_bar_search_edit_text;
    public static final int view_history_action_bar_clear_button = R.id.view_history_action_bar_clear_button;
    public static final int view_history_action_bar_title_view = R.id.view_history_action_bar_title_view;
    public static final int view_history_action_bar_search_button = R.id.view_history_action_bar_search_button;
    // profile header and magazine grid
    public static final int avatarImageViewPlaceholder = R.id.profile_avatar_placeholder;
    public static final int avatarImageView = R.id.profile_avatar;
    public static final int cardView = R.id.profile_card_view;
    public static final int nameTextView = R.id.profile_name;
    public static final int usernameAndFollowersCountLayout = R.id.profile_username_and_followers;
    public static final int usernameTextView = R.id.profile_username;
    public static final int followersCountSeparatorView = R.id.profile_followers_separator;
    public static final int followersCountTextView = R.id.profile_followers_count;
    public static final int bioTextView = R.id.profile_bio;
    public static final int gridItemBackground = R.id.grid_item_background;
    public static final int gridItemTitle = R.id.grid_item_title;
    public static final int gridItemSubtitle = R.id.grid_item_subtitle;
    public static final int gridItemTypeIcon = R.id.grid_item_type_icon;
    public static final int gridItemPrivateIcon = R.id.grid_item_private_icon;
    public static final int gridItemIconsSpacer = R.id.grid_item_icons_spacer;
    public static final int gridItemOptions = R.id.action_menu;
    // in-app web pages (FLWebViewFragment)
    public static final int webViewProgress = R.id.web_view_progress;
    // Comment thread (CommentsView, its rows)
    public static final int comments_recycler_view = R.id.comments_recycler_view;
    public static final int comments_loading_indicator = R.id.comments_loading_indicator;
    public static final int comments_preview = R.id.comments_preview;
    public static final int comment_avatar = R.id.comment_avatar;
    public static final int comment_username = R.id.comment_username;
    public static final int comment_body = R.id.comment_body;
    public static final int comment_actions_text = R.id.comment_actions_text;
    public static final int comment_timestamp = R.id.comment_timestamp;
    public static final int comment_response_header = R.id.comment_response_header;
    public static final int comment_upvote = R.id.comment_upvote;
    public static final int comment_downvote = R.id.comment_downvote;
    public static final int comment_service_icon = R.id.comment_service_icon;
    public static final int comment_actions = R.id.comment_actions;
    public static final int comment_removing_status = R.id.comment_removing_status;
    public static final int comment_removing_progress = R.id.comment_removing_progress;
    public static final int overflowCount = R.id.overflowCount;
    public static final int overflowProgress = R.id.overflowProgress;
    public static final int overflowMessage = R.id.overflowMessage;
    // search list rows
    public static final int avatar = R.id.avatar;
    public static final int username = R.id.username;
    public static final int description = R.id.description;
    // Layout density (SettingsDensityActivity)
    public static final int settings_list = R.id.settings_list;
    public static final int row_title = R.id.row_title;
    public static final int row_subtitle = R.id.row_subtitle;
    public static final int row_checkbox = R.id.row_checkbox;
    public static final int row_image = R.id.row_image;
    // suggested topics (FollowDiscoveryListView, SuggestedSectionView)
    public static final int follow_discovery_header = R.id.follow_discovery_header;
    public static final int suggestedSectionTitle = R.id.suggested_section_title;
    public static final int suggestedSectionSubtitle = R.id.suggested_section_subtitle;
    public static final int suggestedSectionFollowButton = R.id.suggested_section_follow_button;
    // TV and video
    public static final int video_controls_play_time = R.id.video_controls_play_time;
    public static final int video_controls_seek_bar = R.id.video_controls_seek_bar;
    public static final int video_controls_play_button = R.id.video_controls_play_button;
    public static final int video_controls_duration = R.id.video_controls_duration;
    public static final int video_controls_fullscreen_button = R.id.video_controls_fullscreen_button;
    public static final int video_controls_next_button = R.id.video_controls_next_button;
    public static final int video_controls_previous_button = R.id.video_controls_previous_button;
    public static final int video_controls_manual_next_group = R.id.video_controls_manual_next_group;
    public static final int video_controls_auto_next_title = R.id.video_controls_auto_next_title;
    public static final int video_controls_auto_next_publisher = R.id.video_controls_auto_next_publisher;
    public static final int video_controls_auto_next_duration = R.id.video_controls_auto_next_duration;
    public static final int video_controls_auto_next_image = R.id.video_controls_auto_next_image;
    public static final int video_controls_auto_next_count_down = R.id.video_controls_auto_next_count_down;
    public static final int video_controls_auto_next_cancel_button = R.id.video_controls_auto_next_cancel_button;
    public static final int video_controls_auto_next_group = R.id.video_controls_auto_next_group;
    public static final int video_controls_auto_next_button = R.id.video_controls_auto_next_button;
    public static final int play_button = R.id.exo_play;
    public static final int fullscreen_button = R.id.fullscreen_button;
    public static final int next_button = R.id.next_button;
    public static final int previous_button = R.id.previous_button;
    public static final int manual_next_group = R.id.manual_next_group;
    public static final int auto_next_video_title = R.id.auto_next_video_title;
    public static final int auto_next_video_publisher = R.id.auto_next_video_publisher;
    public static final int auto_next_video_duration = R.id.auto_next_video_duration;
    public static final int auto_next_video_image = R.id.auto_next_video_image;
    public static final int auto_next_count_down = R.id.auto_next_count_down;
    public static final int auto_next_cancel_button = R.id.auto_next_cancel_button;
    public static final int auto_next_group = R.id.auto_next_group;
    public static final int auto_next_button = R.id.auto_next_button;
    public static final int itemVideoMedia = R.id.item_video_media;
    public static final int itemVideoTitle = R.id.item_video_title;
    public static final int itemPlaybackDuration = R.id.item_playback_duration;
    public static final int itemVideoPublisherName = R.id.item_video_publisher_name;
    public static final int itemVideoPublisherAvatar = R.id.item_video_publisher_avatar;
    public static final int itemVideoTimestamp = R.id.item_video_timestamp;
    public static final int feedHeaderTitle = R.id.feed_header_title;
    public static final int videoTitle = R.id.video_title;
    public static final int videoDescription = R.id.video_description;
    public static final int descriptionExpandCollapseContainer = R.id.description_expand_collapse_container;
    public static final int descriptionExpandCollapseIcon = R.id.description_expand_collapse_icon;
    public static final int videoPublisherAvatar = R.id.video_publisher_avatar;
    public static final int videoPublisherName = R.id.video_publisher_name;
}
