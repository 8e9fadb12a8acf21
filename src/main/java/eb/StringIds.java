/*
 * Re-exports one string id from the shared resources as a constant in this package.
 */
package eb;

import app.res.R;

/** Texts of the loading-state screen, by the names its code uses. */
public final class StringIds {
    public static final int state_title = R.string.state_title;
}
