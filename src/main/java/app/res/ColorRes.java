package app.res;

/** Colours the code resolves from the theme, by the names the code uses. */
public final class ColorRes {
    // home carousel
    public static final int board_title = R.attr.board_title;
    public static final int related_header_title = R.attr.related_header_title;
    public static final int related_board_title = R.attr.related_board_title;
    // board creator
    public static final int icon_highlight_color = R.attr.icon_highlight_color;
    public static final int no_results_color = R.attr.no_results_color;
    public static final int hint_color = R.attr.hint_color;
    public static final int hint_color_disabled = R.attr.hint_color_disabled;
}
