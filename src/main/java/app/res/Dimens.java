/*
 * Holds a single size, the contributor avatar's, apart from DimenRes's separate width and height.
 */
package app.res;

/** Dimensions, by the names the contributors screen uses. */
public final class Dimens {
    public static final int contributor_avatar_size = R.dimen.contributor_avatar_size;
}
