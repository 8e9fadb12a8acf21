/*
 * Switches ViewAnimator activity on and off for the fragment's view by combining lifecycle
 * pause/resume with the user-visible hint. resumeEnabled stores the last hint, so onPause and
 * onResume act only when this fragment was marked visible and its parent, if any, is visible too.
 * setUserVisibleHint acts at once only while the fragment is resumed. The boolean passed to
 * resumeContent and pauseContent is true for lifecycle calls and false for hint changes.
 */
package app.account;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.ads.FlipLogger;

import ui.ViewAnimator;

public abstract class PausableFragment extends ScreenFragment {
    private final String            tag = getClass().getSimpleName();
    private static final FlipLogger LOG = FlipLogger.getLogger("pages");
    private              boolean    resumeEnabled;

    {
        // Starts true, so a fragment that never receives a hint is driven by the lifecycle alone.
        resumeEnabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        final Fragment parent = getParentFragment();
        if (resumeEnabled && (parent == null || parent.getUserVisibleHint())) {
            pauseContent(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Fragment parent = getParentFragment();
        if (resumeEnabled && (parent == null || parent.getUserVisibleHint())) {
            resumeContent(true);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                resumeContent(false);
            } else {
                pauseContent(false);
            }
        }
        // Recorded after acting, so later lifecycle callbacks do nothing while the fragment is
        // hinted invisible.
        resumeEnabled = isVisibleToUser;
    }


    public void resumeContent(final boolean isResuming) {
        LOG.debug("> %s , isResuming: %s", tag, isResuming);
        final View view = getView();
        // Before a view exists, or after it is gone, only the log line is written.
        if (view != null) {
            ViewAnimator.setActive(view, true);
        }
    }

    public void pauseContent(final boolean isPausing) {
        LOG.debug("  %s < , isPausing: %s", tag, isPausing);
        final View view = getView();
        if (view != null) {
            ViewAnimator.setActive(view, false);
        }
    }
}
