package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
    // home carousel
    public static final int boards_group_spacing = R.dimen.boards_group_spacing;
    public static final int boards_item_spacing = R.dimen.boards_item_spacing;
}
