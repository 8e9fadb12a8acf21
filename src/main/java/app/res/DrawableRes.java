package app.res;

/** The app's drawables, by the names the code uses. */
public final class DrawableRes {
    // board creator
    public static final int ic_search = R.drawable.ic_search;
    public static final int ic_clear = R.drawable.ic_clear;
}
