/*
 * Re-exports one layout id from the shared resources as a constant in this package.
 */
package eb;

import app.res.R;

/** Layouts of the loading-state screen, by the names its code uses. */
public final class LayoutIds {
    public static final int fragment_state = R.layout.fragment_state;
}
