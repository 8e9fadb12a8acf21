/*
 * Maps short names to the view ids of one screen, kept in alphabetical order. Each field holds one
 * id and nothing is computed.
 */
package app.res;

/** View ids of the app's screens, by the names the code uses. */
public final class AppIds {
    public static final int contentSheet = R.id.content_sheet;
    public static final int createButton = R.id.create_button;
    public static final int descriptionInput = R.id.description_input;
    public static final int modeText = R.id.mode_text;
    public static final int privacyText = R.id.privacy_text;
    /**
     * privacyText and privacyToggle are separate ids, so the text and the toggle are two distinct
     * views.
     */
    public static final int privacyToggle = R.id.privacy_toggle;
    public static final int space = R.id.space;
    public static final int titleInput = R.id.title_input;
    public static final int viewFlipper = R.id.view_flipper;
}
