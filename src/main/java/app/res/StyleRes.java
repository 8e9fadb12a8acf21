/*
 * Holds a bottom sheet dialog style, three alternative toolbar styles and the popover animation
 * style.
 */
package app.res;

/** The app's styles and themes, by the names the code uses. */
public final class StyleRes {
    public static final int bottom_sheet_dialog = R.style.bottom_sheet_dialog;
    public static final int Toolbar_Default = R.style.Toolbar_Default;
    public static final int Toolbar_Inverted = R.style.Toolbar_Inverted;
    public static final int Toolbar_Accent = R.style.Toolbar_Accent;
    public static final int popoverAnimation = R.style.PopoverAnimation;
}
