/*
 * Republishes the index constants of the chameleon image view's styleable as package-level fields.
 * The array is what obtainStyledAttributes takes, and each index picks that attribute's slot in
 * the TypedArray it returns.
 */
package flipboard.gui;

import app.res.R;

/** The attributes of FLChameleonImageView in the app's resources. */
final class ChameleonStyleable {
    static final int[] FLChameleonImageView = R.styleable.FLChameleonImageView;
    static final int FLChameleonImageView_useColorFilter = R.styleable.FLChameleonImageView_useColorFilter;
    static final int FLChameleonImageView_defaultColor = R.styleable.FLChameleonImageView_defaultColor;
    static final int FLChameleonImageView_pressedColor = R.styleable.FLChameleonImageView_pressedColor;
    static final int FLChameleonImageView_checkedColor = R.styleable.FLChameleonImageView_checkedColor;
    static final int FLChameleonImageView_pressedCheckedColor = R.styleable.FLChameleonImageView_pressedCheckedColor;
}
