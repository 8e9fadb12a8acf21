package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
    public static final int tabBarHeight = R.dimen.tab_bar_height;
    public static final int actionBarHeight = R.dimen.action_bar_height;
    public static final int carouselPadding = R.dimen.carousel_padding;
    public static final int tabletContentWidth = R.dimen.tablet_content_width;
    public static final int refreshIndicatorOffset = R.dimen.refresh_indicator_offset;
    public static final int feedItemSpacing = R.dimen.feed_item_spacing;
    public static final int feedGroupItemSpacing = R.dimen.feed_group_item_spacing;
}
