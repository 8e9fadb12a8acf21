/*
 * Holds two text colour names, one for the active state and one for the inactive state.
 */
package app.res;

/** Text and tint colours, by the names the code uses. */
public final class AppColors {
    public static final int activeText = R.color.active_text;
    public static final int inactiveText = R.color.inactive_text;
}
