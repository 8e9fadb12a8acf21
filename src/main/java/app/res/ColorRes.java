package app.res;

/** Colours the code resolves from the theme, by the names the code uses. */
public final class ColorRes {
    // home carousel
    public static final int board_title = R.attr.board_title;
    public static final int related_header_title = R.attr.related_header_title;
    public static final int related_board_title = R.attr.related_board_title;
}
