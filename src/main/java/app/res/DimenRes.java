package app.res;

/** The app's dimension resources, by the names the code uses. */
public final class DimenRes {
    public static final int busyIndicatorSize = R.dimen.busy_indicator_size;
    // Used by the magazine, share, follow, group and article screens (mags)
    public static final int contributorAvatarHeight = R.dimen.contributor_avatar_height;
    public static final int contributorAvatarWidth = R.dimen.contributor_avatar_width;
}
