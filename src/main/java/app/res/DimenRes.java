package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
    public static final int ad_padding_vertical = R.dimen.ad_padding_vertical;
    public static final int ad_padding_horizontal = R.dimen.ad_padding_horizontal;
}
