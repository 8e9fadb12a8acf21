/*
 * Holds a single font value, toolbar_title, and nothing else.
 */
package app.res;

/** Fonts, by the names the code uses. */
public final class FontRes {
    public static final int toolbar_title = R.font.toolbar_title;
}
