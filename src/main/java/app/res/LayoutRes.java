package app.res;

/** The app's layouts, by the names the code uses. */
public final class LayoutRes {
    // board creator
    public static final int board_creator = R.layout.board_creator;
    // profile header
    public static final int profileHeaderView = R.layout.profile_header_view;
}
