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
    public static final int mraid_view = R.id.mraid_view;
    public static final int toolbar = R.id.toolbar;
    public static final int fragment_container = R.id.fragment_container;
}
