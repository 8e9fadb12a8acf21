/*
 * Re-exports four view ids from the shared resources as constants in this package, so code here
 * uses them without importing R.
 */
package eb;

import app.res.R;

/** View ids of the loading-state screen, by the names its code uses. */
public final class ViewIds {
    public static final int progress_bar = R.id.progress_bar;
    public static final int empty_view = R.id.empty_view;
    public static final int content_view = R.id.content_view;
    public static final int content_icon = R.id.content_icon;
}
