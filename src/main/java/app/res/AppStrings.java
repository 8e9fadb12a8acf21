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
    public static final int cancel = R.string.cancel;
    public static final int clear = R.string.clear;
    public static final int undo = R.string.undo;
    public static final int share_label = R.string.share_label;
    public static final int continue_where_you_left_off = R.string.continue_where_you_left_off;
    public static final int clear_view_history_title = R.string.clear_view_history_title;
    public static final int clear_view_history_message = R.string.clear_view_history_message;
    public static final int view_history_section_title = R.string.view_history_section_title;
    public static final int history_tooltip_text = R.string.history_tooltip_text;
    public static final int history_profile_tab_tooltip_text = R.string.history_profile_tab_tooltip_text;
    public static final int hide_item = R.string.hide_item;
    public static final int item_hidden = R.string.item_hidden;
    public static final int mute_item = R.string.mute_item;
    public static final int mute_item_message = R.string.mute_item_message;
    public static final int report_item = R.string.report_item;
    public static final int report_offensive = R.string.report_offensive;
    public static final int report_nsfw = R.string.report_nsfw;
    public static final int report_objectionable = R.string.report_objectionable;
    public static final int report_paywall = R.string.report_paywall;
    public static final int report_copyright = R.string.report_copyright;
    public static final int report_trademark = R.string.report_trademark;
    public static final int item_reported = R.string.item_reported;
    public static final int loadError = R.string.load_error_message;
    public static final int see_more = R.string.see_more;
    public static final int sponsored = R.string.sponsored;
}
