/*
 * Gives the code fixed names for transition animations, where some names are aliases of others.
 */
package app.res;

/** Activity transition animations, by the names the code uses. */
public final class AnimRes {
    public static final int enter = R.anim.enter;
    public static final int exit = R.anim.exit;
    public static final int briefing_enter = R.anim.briefing_enter;
    public static final int briefing_exit = R.anim.briefing_exit;
    public static final int back_enter = R.anim.back_enter;
    public static final int back_exit = R.anim.back_exit;
    /**
     * enterAnim and exitAnim hold the same values as briefing_enter and briefing_exit, so each
     * pair always matches.
     */
    public static final int enterAnim = R.anim.briefing_enter;
    public static final int exitAnim = R.anim.briefing_exit;
    /**
     * backEnter and backExit take values from the android package, not back_enter and back_exit,
     * so the two back pairs can look different.
     */
    public static final int backEnter = android.R.anim.slide_in_left;
    public static final int backExit = android.R.anim.slide_out_right;
}
