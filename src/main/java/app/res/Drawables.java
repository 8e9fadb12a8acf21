/*
 * Holds two drawables; avatar_placeholder here has the same value as
 * AppIntegers.avatar_placeholder.
 */
package app.res;

/** Drawables, by the names the contributors screen uses. */
public final class Drawables {
    public static final int list_item_background = R.drawable.list_item_background;
    public static final int avatar_placeholder = R.drawable.avatar_placeholder;
}
