package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
    // home carousel
    public static final int boards_group_spacing = R.dimen.boards_group_spacing;
    public static final int boards_item_spacing = R.dimen.boards_item_spacing;
    // board creator
    public static final int search_bar_horizontal_padding = R.dimen.search_bar_horizontal_padding;
    public static final int search_icon_size = R.dimen.search_icon_size;
    public static final int search_hint_max_text_size = R.dimen.search_hint_max_text_size;
}
