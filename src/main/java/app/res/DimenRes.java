package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;

    // account screen: length limits
    public static final int maxUsername = R.integer.cfg_username_limit;
    public static final int maxBio = R.integer.cfg_user_bio_limit;
}
