/*
 * Holds dimension values grouped by screen, plus two integer limits. Each field holds one value
 * and nothing is computed. No name aliases another within this class, though some resemble names
 * elsewhere: contributorAvatarHeight and contributorAvatarWidth are separate from
 * Dimens.contributor_avatar_size.
 */
package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    // feed item card
    public static final int imageModeTitleSize = R.dimen.image_mode_title_size;
    // item views of a section's feed
    public static final int full_bleed_top_padding = R.dimen.full_bleed_top_padding;
    /**
     * The spacing values, and the discovery module's offsets, tile width and tall tile height, are
     * all independent, so changing the tile width does not scale its height.
     */
    public static final int similar_item_spacing = R.dimen.similar_item_spacing;
    public static final int discovery_module_item_spacing = R.dimen.discovery_module_item_spacing;
    public static final int discovery_module_square_offset = R.dimen.discovery_module_square_offset;
    public static final int discovery_module_tall_offset = R.dimen.discovery_module_tall_offset;
    public static final int discovery_module_tile_width = R.dimen.discovery_module_tile_width;
    public static final int discovery_module_tall_tile_height = R.dimen.discovery_module_tall_tile_height;
    public static final int cover_margin = R.dimen.cover_margin;
    public static final int cover_title_text_size = R.dimen.cover_title_text_size;
    /**
     * The full-bleed cover title has its own size, so changing cover_title_text_size leaves
     * full-bleed covers unchanged.
     */
    public static final int cover_title_text_size_full_bleed = R.dimen.cover_title_text_size_full_bleed;
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
    public static final int toolbar_divider_height = R.dimen.toolbar_divider_height;
    public static final int toolbar_divider_inset = R.dimen.toolbar_divider_inset;
    public static final int toolbar_follow_button_margin_end = R.dimen.toolbar_follow_button_margin_end;
    public static final int toolbar_title_text_size = R.dimen.toolbar_title_text_size;
    /**
     * Keep the minimum title size no larger than toolbar_title_text_size, since both apply to the
     * same title.
     */
    public static final int toolbar_title_min_text_size = R.dimen.toolbar_title_min_text_size;
    // the toolbar's height: the action bar's standard one
    public static final int toolbar_height = R.dimen.abc_action_bar_default_height_material;
    /**
     * The arrow width, the arrow height and the popover's maximum size are three separate values;
     * none is derived from another.
     */
    public static final int popoverArrowWidth = R.dimen.popover_arrow_width;
    public static final int popoverArrowHeight = R.dimen.popover_arrow_height;
    public static final int popoverMaxSize = R.dimen.popover_max_size;
    // Used by the magazine, share, follow, group and article screens (mags)
    public static final int contributorAvatarHeight = R.dimen.contributor_avatar_height;
    public static final int contributorAvatarWidth = R.dimen.contributor_avatar_width;
    /**
     * Ad padding is split by axis, so vertical and horizontal spacing change separately.
     */
    public static final int ad_padding_vertical = R.dimen.ad_padding_vertical;
    public static final int ad_padding_horizontal = R.dimen.ad_padding_horizontal;

    // account screen: length limits
    public static final int maxUsername = R.integer.cfg_username_limit;
    /**
     * maxUsername and maxBio come from the integer group, so read them as plain integers; they are
     * not scaled by screen density the way dimensions are.
     */
    public static final int maxBio = R.integer.cfg_user_bio_limit;
    // home carousel
    public static final int boards_group_spacing = R.dimen.boards_group_spacing;
    public static final int boards_item_spacing = R.dimen.boards_item_spacing;
    // board creator
    public static final int search_bar_horizontal_padding = R.dimen.search_bar_horizontal_padding;
    public static final int search_icon_size = R.dimen.search_icon_size;
    public static final int search_hint_max_text_size = R.dimen.search_hint_max_text_size;
    /**
     * tabBarHeight and actionBarHeight are the app's own values, separate from toolbar_height,
     * which follows the standard action bar size.
     */
    public static final int tabBarHeight = R.dimen.tab_bar_height;
    public static final int actionBarHeight = R.dimen.action_bar_height;
    public static final int carouselPadding = R.dimen.carousel_padding;
    public static final int tabletContentWidth = R.dimen.tablet_content_width;
    public static final int refreshIndicatorOffset = R.dimen.refresh_indicator_offset;
    /**
     * feedItemSpacing and feedGroupItemSpacing are separate values, so spacing within a group can
     * differ from spacing between feed items.
     */
    public static final int feedItemSpacing = R.dimen.feed_item_spacing;
    public static final int feedGroupItemSpacing = R.dimen.feed_group_item_spacing;
    public static final int invite_avatar_border_thickness = R.dimen.invite_avatar_border_thickness;
    // search screen
    public static final int favicon_size = R.dimen.favicon_size;
    public static final int general_image_size = R.dimen.general_image_size;
    // section item cards
    public static final int item_gap = R.dimen.item_gap;
    public static final int item_padding = R.dimen.item_padding;
    /**
     * There are three fixed title sizes, small, medium and large, and each is changed on its own.
     */
    public static final int title_text_small = R.dimen.title_text_small;
    public static final int title_text_medium = R.dimen.title_text_medium;
    public static final int title_text_large = R.dimen.title_text_large;
    /**
     * There are two card heights, full and small; changing one leaves the other as it is.
     */
    public static final int item_card_height = R.dimen.item_card_height;
    public static final int item_card_height_small = R.dimen.item_card_height_small;
    // item action bar attribution (detail)
    public static final int attribution_avatar_size = R.dimen.attribution_avatar_size;
    /**
     * The facepile avatar's size, overlap and stroke width are separate values, so a larger avatar
     * does not enlarge the overlap or the stroke.
     */
    public static final int sz_comments_compact_count_header_facepile_avatar = R.dimen.sz_comments_compact_count_header_facepile_avatar;
    public static final int sz_comments_compact_count_header_facepile_avatar_overlap = R.dimen.sz_comments_compact_count_header_facepile_avatar_overlap;
    public static final int sz_comments_compact_count_header_facepile_avatar_stroke_width = R.dimen.sz_comments_compact_count_header_facepile_avatar_stroke_width;
    // reading history
    public static final int action_bar_elevation = R.dimen.action_bar_elevation;
    // profile header
    public static final int profileAvatarSize = R.dimen.profile_avatar_size;
    public static final int profileButtonsIconSize = R.dimen.profile_buttons_icon_size;
    public static final int verifiedIconPadding = R.dimen.verified_icon_padding;
    // Comment thread
    public static final int comment_avatar_size = R.dimen.comment_avatar_size;
    /**
     * comment_margin_start and comment_margin_increment are kept apart, so the first indent and
     * each further step change independently.
     */
    public static final int comment_margin_start = R.dimen.comment_margin_start;
    public static final int comment_margin_increment = R.dimen.comment_margin_increment;
    public static final int mention_avatar_size = R.dimen.mention_avatar_size;
    // Layout templates (DebugLayoutActivity)
    public static final int templatePreviewSpacing = R.dimen.template_preview_spacing;
    public static final int templateItemPadding = R.dimen.template_item_padding;
    /**
     * The follow-discovery margin and spacing sit after the template values but are separate
     * dimensions of their own.
     */
    public static final int follow_discovery_child_margin = R.dimen.follow_discovery_child_margin;
    public static final int follow_discovery_item_spacing = R.dimen.follow_discovery_item_spacing;
}
