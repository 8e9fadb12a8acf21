/*
 * Holds the layouts for section link lists, the board creator and the profile header.
 */
package app.res;

/** The app's layouts, by the names the code uses. */
public final class LayoutRes {
    // section link lists
    public static final int fragment_sectionpage_loading_footer = R.layout.fragment_sectionpage_loading_footer;
    /**
     * The loading footer, the followers count and the stream item are three separate row layouts
     * of a section page list.
     */
    public static final int fragment_sectionpage_followers_count = R.layout.fragment_sectionpage_followers_count;
    public static final int fragment_sectionpage_stream_item = R.layout.fragment_sectionpage_stream_item;
    // board creator
    public static final int board_creator = R.layout.board_creator;
    // profile header
    public static final int profileHeaderView = R.layout.profile_header_view;
}
