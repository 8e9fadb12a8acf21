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
    public static final int add_magazine_to_home_title = R.string.add_magazine_to_home_title;
    public static final int add_magazine_to_home_message = R.string.add_magazine_to_home_message;
    public static final int add_magazine_to_home_button = R.string.add_magazine_to_home_button;
    public static final int add_magazine_to_home_secondary_button = R.string.add_magazine_to_home_secondary_button;
    public static final int follow_tab_tip_title = R.string.follow_tab_tip_title;
    public static final int onboarding_share_interests_title = R.string.onboarding_share_interests_title;
    public static final int onboarding_share_interests_message = R.string.onboarding_share_interests_message;
    public static final int onboarding_sheet_button = R.string.onboarding_sheet_button;
    public static final int onboarding_tune_personalization_title = R.string.onboarding_tune_personalization_title;
    public static final int onboarding_tune_personalization_message = R.string.onboarding_tune_personalization_message;
    public static final int personalize_for_you_title = R.string.personalize_for_you_title;
    public static final int tooltip_button = R.string.tooltip_button;
    public static final int search_more_topics_title = R.string.search_more_topics_title;
    public static final int topic_added_to_home_title = R.string.topic_added_to_home_title;
    public static final int topic_added_to_home_button = R.string.topic_added_to_home_button;
    public static final int topic_added_to_home_tip_title = R.string.topic_added_to_home_tip_title;
    public static final int topic_added_personalize_tip_title = R.string.topic_added_personalize_tip_title;
    public static final int likeFeedbackSent = R.string.like_feedback_sent;
    public static final int toxicWarning = R.string.toxic_warning;
    public static final int settings = R.string.settings;
}
