/*
 * Mixes plain colours with theme attributes. Names taken from an attr group must be resolved
 * against the current theme, while those from a color group can be read directly. Many names share
 * one value: textColorPrimary backs cover_title_text, title_color, primary_text_color and
 * primaryTextColor; colorBackground backs backgroundColor, tabletBackgroundColor, item_background
 * and action_bar_background.
 */
package app.res;

/** Colours and colour attributes, by the names the code uses. */
public final class ColorRes {
    // section item cover
    public static final int cover_title_text = android.R.attr.textColorPrimary;
    public static final int primary = R.color.primary;
    public static final int hintArrow = R.color.hint_arrow;
    public static final int popoverArrow = R.color.popover_arrow;
    /**
     * invertedToolbar is the app's own attribute, so it needs resolving against the theme like the
     * platform ones.
     */
    public static final int invertedToolbar = R.attr.invertedToolbar;
    public static final int accent = R.color.accent;
    public static final int destructive_color = R.color.destructive_color;
    public static final int screenshot_background = R.color.screenshot_background;
    // home carousel
    public static final int board_title = R.attr.board_title;
    public static final int related_header_title = R.attr.related_header_title;
    public static final int related_board_title = R.attr.related_board_title;
    // board creator
    public static final int icon_highlight_color = R.attr.icon_highlight_color;
    public static final int no_results_color = R.attr.no_results_color;
    public static final int hint_color = R.attr.hint_color;
    public static final int hint_color_disabled = R.attr.hint_color_disabled;
    public static final int backgroundColor = android.R.attr.colorBackground;
    /**
     * tabletBackgroundColor equals backgroundColor, so tablets and phones get the same background
     * from this class.
     */
    public static final int tabletBackgroundColor = android.R.attr.colorBackground;
    public static final int feedDivider = R.color.feed_divider;
    // search screen
    public static final int link_enabled_color = R.attr.link_enabled_color;
    public static final int search_icon_tint = R.color.search_icon_tint;
    // edit-home sheet rows (home)
    public static final int item_background = android.R.attr.colorBackground;
    /**
     * accentColor is a theme attribute and a different value from accent above, which is a plain
     * colour.
     */
    public static final int accentColor = R.attr.colorAccent;
    // section item cards (theme attribute)
    public static final int title_color = android.R.attr.textColorPrimary;
    // item action bar (detail)
    public static final int link_color = android.R.attr.textColorLink;
    public static final int handle_text_color = android.R.attr.textColorSecondary;
    public static final int primary_text_color = android.R.attr.textColorPrimary;
    /**
     * primaryTextColor and primary_text_color are two names for the same attribute.
     */
    public static final int primaryTextColor = android.R.attr.textColorPrimary;
    public static final int action_button = R.color.action_button;
    public static final int action_button_inverted = R.color.action_button_inverted;
    // reading history
    public static final int action_bar_background = android.R.attr.colorBackground;
    // Comment thread
    public static final int comment_action_link = android.R.attr.textColorLink;
    /**
     * comment_action_link, comment_section_link and link_color all resolve the same link
     * attribute.
     */
    public static final int comment_section_link = android.R.attr.textColorLink;
    /**
     * descriptionText and publisherText are video colours, although they follow the comment thread
     * group.
     */
    public static final int descriptionText = R.color.video_description_text;
    public static final int publisherText = R.color.video_publisher_text;
}
