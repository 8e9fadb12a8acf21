package app.res;

/** The app's colours, by the names the code uses: theme attributes where the code resolves them, else colour resources. */
public final class ColorRes {
    public static final int backgroundColor = android.R.attr.colorBackground;
    public static final int tabletBackgroundColor = android.R.attr.colorBackground;
    public static final int feedDivider = R.color.feed_divider;
    public static final int accent = R.color.accent;
}
