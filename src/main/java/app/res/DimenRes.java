package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
}
