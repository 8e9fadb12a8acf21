/*
 * Holds only one pair of values, slideIn and slideOut.
 */
package app.res;

/** The app's animations, by the names the code uses. */
public final class AppAnims {
    public static final int slideIn = R.anim.slide_in;
    public static final int slideOut = R.anim.slide_out;
}
