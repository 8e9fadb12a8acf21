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
    // board creator
    public static final int board_creator_mask = R.id.board_creator_mask;
    public static final int board_creator_search_icon = R.id.board_creator_search_icon;
    public static final int board_creator_input = R.id.board_creator_input;
    public static final int board_creator_bottom_line = R.id.board_creator_bottom_line;
    public static final int board_creator_boards_list = R.id.board_creator_boards_list;
    public static final int board_creator_loading_indicator = R.id.board_creator_loading_indicator;
    public static final int board_creator_loading_failed_viewstub = R.id.board_creator_loading_failed_viewstub;
    public static final int loading_failed_title = R.id.loading_failed_title;
    public static final int loading_failed_subtitle = R.id.loading_failed_subtitle;
    public static final int loading_failed_action_button = R.id.loading_failed_action_button;
}
