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

    // sign-in and account screens
    public static final int account_update_username_miss = R.string.account_update_username_miss;
    public static final int change_avatar_username_too_long = R.string.change_avatar_username_too_long;
    public static final int network_error_message = R.string.network_error_message;
    public static final int optional = R.string.optional;
    public static final int please_wait = R.string.please_wait;
    public static final int something_went_wrong_was_try = R.string.something_went_wrong_was_try;
    public static final int username_available = R.string.username_available;
    public static final int username_checking = R.string.username_checking;
    public static final int username_current = R.string.username_current;
    public static final int username_invalid_characters = R.string.username_invalid_characters;
    public static final int username_required = R.string.username_required;
    public static final int username_taken = R.string.username_taken;
    public static final int username_too_long = R.string.username_too_long;
    public static final int username_too_short = R.string.username_too_short;
    public static final int account_required_title = R.string.account_required_title;
    public static final int account_required_message = R.string.account_required_message;
    public static final int smartlink_title = R.string.smartlink_title;
    public static final int smartlink_message = R.string.smartlink_message;
    public static final int no_network_title = R.string.no_network_title;
    public static final int no_network_message = R.string.no_network_message;
    public static final int incompatible_message = R.string.incompatible_message;
    public static final int samsungDisclaimerRequired = R.string.samsung_disclaimer_required;
    public static final int samsungNotLoggedIn = R.string.samsung_not_logged_in;
}
