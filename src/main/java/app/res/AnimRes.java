package app.res;

/** The app's animations, by the names the code uses. */
public final class AnimRes {
    public static final int enterAnim = R.anim.briefing_enter;
    public static final int exitAnim = R.anim.briefing_exit;
}
