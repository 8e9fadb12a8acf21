package app.res;

/** Colours of the app, by the names the code uses. */
public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int destructive_color = R.color.destructive_color;
}
