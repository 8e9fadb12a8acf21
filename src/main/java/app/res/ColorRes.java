package app.res;

/** The app's colours, by the names the code uses. */
public final class ColorRes {
    public static final int screenshot_background = R.color.screenshot_background;
}
