/*
 * Names the views and menu entries the contributors screen looks up: the toolbar, the list, the
 * contributor cell's four parts, the profile header title and two menu actions. Each field holds
 * one id, and looking up an id absent from the inflated layout returns null.
 */
package app.res;

/** View and menu ids, by the names the contributors screen uses. */
public final class Ids {
    public static final int toolbar = R.id.toolbar;
    public static final int list = R.id.list;
    public static final int cell_contributor_name = R.id.cell_contributor_name;
    public static final int cell_contributor_username = R.id.cell_contributor_username;
    public static final int cell_contributor_avatar = R.id.cell_contributor_avatar;
    public static final int cell_contributor_follow = R.id.cell_contributor_follow;
    public static final int cell_profile_header_title = R.id.cell_profile_header_title;
    public static final int menu_section_add = R.id.menu_section_add;
    public static final int menu_section_search = R.id.menu_section_search;
}
