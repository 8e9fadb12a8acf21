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

    // account screen
    public static final int update_account_name = R.id.update_account_name;
    public static final int update_account_username = R.id.update_account_username;
    public static final int update_account_bio = R.id.update_account_bio;
    public static final int update_account_name_input = R.id.update_account_name_input;
    public static final int update_account_username_input = R.id.update_account_username_input;
    public static final int update_account_bio_input = R.id.update_account_bio_input;
    public static final int update_account_private_container = R.id.update_account_private_container;
    public static final int update_account_private_switch = R.id.update_account_private_switch;
    public static final int update_account_save = R.id.update_account_save;
    public static final int update_account_avatar = R.id.update_account_avatar;
    public static final int update_account_avatar_subtitle = R.id.update_account_avatar_subtitle;
    public static final int update_account_help = R.id.update_account_help;
}
