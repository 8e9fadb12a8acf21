/*
 * Holds drawables for the board creator's search bar and for the detail attribution row.
 */
package app.res;

/** The app's drawables, by the names the code uses. */
public final class DrawableRes {
    // board creator
    public static final int ic_search = R.drawable.ic_search;
    public static final int ic_clear = R.drawable.ic_clear;
    // item action bar attribution (detail)
    public static final int attribution_add = R.drawable.add;
    public static final int attribution_like = R.drawable.ic_like;
    /**
     * attribution_tweet points at the reply icon, and avatar_default repeats
     * AppIntegers.avatar_default.
     */
    public static final int attribution_tweet = R.drawable.ic_reply;
    public static final int avatar_default = R.drawable.avatar_placeholder;
}
