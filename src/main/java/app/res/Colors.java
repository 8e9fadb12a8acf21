/*
 * Groups four snackbar colours: the background, the text, and separate colours for the undo and
 * remove actions.
 */
package app.res;

/** Colours, by the names the contributors screen uses. */
public final class Colors {
    public static final int snackbar_background = R.color.snackbar_background;
    public static final int snackbar_text = R.color.snackbar_text;
    public static final int snackbar_undo_action = R.color.snackbar_undo_action;
    public static final int snackbar_remove_action = R.color.snackbar_remove_action;
}
