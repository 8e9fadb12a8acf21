package app.res;

/** Colours and colour attributes, by the names the code uses. */
public final class ColorRes {
    public static final int primary = R.color.primary;
    public static final int hintArrow = R.color.hint_arrow;
    public static final int popoverArrow = R.color.popover_arrow;
    public static final int invertedToolbar = R.attr.invertedToolbar;
/** Colours of the app, by the names the code uses. */
public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int destructive_color = R.color.destructive_color;
/** The app's colours, by the names the code uses. */
public final class ColorRes {
    public static final int screenshot_background = R.color.screenshot_background;
}
