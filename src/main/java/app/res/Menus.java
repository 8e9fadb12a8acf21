/*
 * Holds the single menu of the contributors screen.
 */
package app.res;

/** Menus, by the names the contributors screen uses. */
public final class Menus {
    public static final int section_contributors = R.menu.section_contributors;
}
