package app.res;

/** The app's animations, by the names the code uses. */
public final class AnimRes {
    public static final int backEnter = android.R.anim.slide_in_left;
    public static final int backExit = android.R.anim.slide_out_right;
}
