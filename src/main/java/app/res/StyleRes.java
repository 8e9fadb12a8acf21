package app.res;

/** The app's styles and themes, by the names the code uses. */
public final class StyleRes {
    public static final int bottom_sheet_dialog = R.style.bottom_sheet_dialog;
}
