package app.res;

/** The app's string resources, by the names the code uses. */
public final class AppStrings {
    public static final int enter_email_header = R.string.enter_email_header;
    public static final int enter_email_subheader = R.string.enter_email_subheader;
    public static final int next = R.string.next;
    public static final int log_in = R.string.log_in;
    public static final int log_in_subheader = R.string.log_in_subheader;
    public static final int create_account = R.string.create_account;
    public static final int create_account_subheader = R.string.create_account_subheader;
    public static final int cacheLocationExternal = R.string.cache_location_external;
    public static final int cacheLocationInternal = R.string.cache_location_internal;
    public static final int cacheLocationTitle = R.string.cache_location_title;
    public static final int cacheSizeTitle = R.string.cache_size_title;
    public static final int clearCacheTitle = R.string.clear_cache_title;
    public static final int clearCacheMessage = R.string.clear_cache_message;
    public static final int clearCacheConfirmButton = R.string.clear_cache_confirm_button;
    public static final int cancelButton = R.string.cancel_button;
    public static final int appRestartMessage = R.string.app_restart_message;
    public static final int theme_light = R.string.theme_light;
    public static final int theme_dark = R.string.theme_dark;
    public static final int theme_system = R.string.theme_system;
    // home carousel
    public static final int boards_followers_format = R.string.boards_followers_format;
    public static final int boards_with_one_and_more_format = R.string.boards_with_one_and_more_format;
    public static final int boards_with_two_and_more_format = R.string.boards_with_two_and_more_format;
    public static final int create_placeholder_summary = R.string.create_placeholder_summary;
    // board creator
    public static final int recommended_boards_header = R.string.recommended_boards_header;
    public static final int editorial_boards_header = R.string.editorial_boards_header;
    public static final int search_results_header = R.string.search_results_header;
    public static final int create_board = R.string.create_board;
    public static final int suggest_board = R.string.suggest_board;
    public static final int no_results = R.string.no_results;
    public static final int search_hint = R.string.search_hint;
    public static final int search_hint_alternate = R.string.search_hint_alternate;
    public static final int search_hint_disabled = R.string.search_hint_disabled;
    public static final int loading_failed_logged_out_title = R.string.loading_failed_logged_out_title;
    public static final int loading_failed_logged_out_subtitle = R.string.loading_failed_logged_out_subtitle;
    public static final int loading_failed_logged_in_title = R.string.loading_failed_logged_in_title;
    public static final int loading_failed_logged_in_subtitle = R.string.loading_failed_logged_in_subtitle;
}
