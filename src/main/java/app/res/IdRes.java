package app.res;

/** View ids of the app's layouts, by the names the code uses. */
public final class IdRes {
    public static final int action_list_item_title = R.id.action_list_item_title;
    public static final int action_list_item_description = R.id.action_list_item_description;
    public static final int action_list_item_icon = R.id.action_list_item_icon;
    public static final int action_list_item_selected_icon = R.id.action_list_item_selected_icon;
    public static final int info_button = R.id.info_button;
    public static final int empty_list_state_recycler_view = R.id.empty_list_state_recycler_view;
    public static final int empty_list_state_empty_state_view = R.id.empty_list_state_empty_state_view;
    // home carousel
    public static final int header_title = R.id.header_title;
    public static final int board_title = R.id.board_title;
    public static final int board_subtitle = R.id.board_subtitle;
}
