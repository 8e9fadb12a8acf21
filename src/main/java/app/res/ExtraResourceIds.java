/*
 * Two int resource ids: one a literal, one from R.drawable.
 */
package app.res;

public final class ExtraResourceIds {
    public static final int res_7f0f0000 = 0x7f0f0000;
    // the launcher shortcut (LauncherShortcuts)
    public static final int shortcut_icon = R.drawable.shortcut_icon;
}
