/*
 * Hosts a ProfileView and binds it each time the pausable content resumes.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.ads2.ProfileView

class SimpleContentGuideFragment : PausableFragment() {
    private var guideView: ProfileView? = null

    override fun resumeContent(firstTimeDisplayed: Boolean) {
        super.resumeContent(firstTimeDisplayed)
        // The bind is skipped when no view exists; the nav-from argument falls back to the guide's
        // own name.
        guideView?.bind("profile", arguments?.getString("flipboard_nav_from")
                ?: "simple_content_guide")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileView? {
        return ProfileView(inflater.context).also {
            guideView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference means later resumes never bind a destroyed view.
        guideView = null
    }
}
