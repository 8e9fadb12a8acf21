/*
 * Runs as a delayed callback that finishes each FlipboardLocalTvActivity instance other than the
 * given one, then removes the extra so later starts skip it.
 */
package flipboard.activities

import android.content.Intent

class FinishOtherSectionsAction(val intent: Intent, val activity: FlipboardLocalTvActivity): () -> Unit {
    override fun invoke() {
        FlipboardActivity.forEachInstance(FlipboardLocalTvActivity::class.java) { finishOtherInstances(activity, it) }
        intent.removeExtra("should_finish_other_section_activities")
    }

    private fun finishOtherInstances(self: FlipboardLocalTvActivity, other: FlipboardLocalTvActivity) {
        if (other != self) other.finish()
    }
}
