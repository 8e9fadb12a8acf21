/*
 * Holds drawable values grouped by the screens that use them. Several fields share one value:
 * avatar_placeholder, avatar_default and avatarPlaceholder; ic_verified_badge and verifiedIcon;
 * ic_fullscreen and fullscreen_enter; ic_exit_fullscreen and fullscreen_exit; ic_replay and
 * replay. Changing the value of one name leaves its aliases pointing at the old one. The
 * reading-history ic_search has the same value as DrawableRes.ic_search.
 */
package app.res;

/** Icons, by the names the code uses. */
public final class AppIntegers {
    // storyboard hero and section link lists
    public static final int ic_section_actions_highlighted = R.drawable.ic_section_actions_highlighted;
    /**
     * The plain icon, the highlighted icon and this background are three separate drawables, each
     * changed on its own.
     */
    public static final int section_actions_background = R.drawable.section_actions_background;
    public static final int ic_section_actions = R.drawable.ic_section_actions;
    public static final int ic_verified_badge = R.drawable.ic_verified_badge;
    public static final int avatar_placeholder = R.drawable.avatar_placeholder;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_reader_mode = R.drawable.ic_reader_mode;
    public static final int default_video_poster = R.drawable.default_video_poster;
    public static final int onboarding_share_interests_sheet = R.drawable.onboarding_share_interests_sheet;
    public static final int onboarding_tune_personalization_sheet = R.drawable.onboarding_tune_personalization_sheet;
    // search screen
    public static final int magazine_placeholder = R.drawable.magazine_placeholder;
    public static final int search_result_placeholder = R.drawable.search_result_placeholder;
    // reading history
    public static final int ic_search = R.drawable.ic_search;
    // profile header and magazine grid
    public static final int verifiedIcon = R.drawable.ic_verified_badge;
    /**
     * boardIcon and contributorIcon have no alias here, unlike verifiedIcon, which repeats
     * ic_verified_badge.
     */
    public static final int boardIcon = R.drawable.ic_board_badge;
    public static final int contributorIcon = R.drawable.ic_contributor_badge;
    // search list rows
    public static final int avatar_default = R.drawable.avatar_placeholder;
    // TV and video
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_replay = R.drawable.ic_replay;
    public static final int ic_fullscreen = R.drawable.ic_fullscreen;
    public static final int ic_exit_fullscreen = R.drawable.ic_exit_fullscreen;
    /**
     * fullscreen_enter and fullscreen_exit repeat ic_fullscreen and ic_exit_fullscreen, so code
     * may use either name and get the same drawable.
     */
    public static final int fullscreen_enter = R.drawable.ic_fullscreen;
    public static final int fullscreen_exit = R.drawable.ic_exit_fullscreen;
    public static final int replay = R.drawable.ic_replay;
    /**
     * play_pause is a drawable of its own, not an alias of ic_play or ic_pause.
     */
    public static final int play_pause = R.drawable.play_pause;
    /**
     * Despite its name, tocDrawable points at a divider drawable, not an icon.
     */
    public static final int tocDrawable = R.drawable.toc_divider;
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int highQualityBadge = R.drawable.high_quality_badge;
}
