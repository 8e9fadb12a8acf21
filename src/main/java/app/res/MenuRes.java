/*
 * Holds three menus: item detail, web detail and dfp_debug.
 */
package app.res;

/** Menus, by the names the code uses. */
public final class MenuRes {
    public static final int item_detail = R.menu.item_detail;
    public static final int web_detail = R.menu.web_detail;
    public static final int dfp_debug = R.menu.dfp_debug;
}
