package ik

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.res.R
import feed.adapter.SectionView
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.activities.SectionViewModelInitializer
import flipboard.service.FlipboardManager
import flipboard.tv.FlipboardTvTocActivity

/**
 * The TV home: the videos of the TV section, with buttons to the channel list and to local TV.
 * [standalone] is true when the presenter has an activity of its own, which its back button closes.
 */
class FlipboardTvPresenter(private val activity: FlipboardActivity, standalone: Boolean) {
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv, null)
    private val sectionView = SectionView(activity, SectionViewModelInitializer(activity).invoke(),
        FlipboardManager.instance.user.getSectionById(SECTION_ID), NAV_FROM, false, false, isTvSection = true)

    init {
        view.findViewById<View>(R.id.flipboard_tv_back_button).apply {
            isVisible = standalone
            setOnClickListener { activity.finish() }
        }
        view.findViewById<View>(R.id.flipboard_tv_channels_button).setOnClickListener { FlipboardTvTocActivity.launch(activity, NAV_FROM) }
        view.findViewById<View>(R.id.flipboard_tv_local_button).setOnClickListener { FlipboardLocalTvActivity.open(activity) }
        sectionView.onViewReady(null)
        view.findViewById<ViewGroup>(R.id.flipboard_tv_content).addView(sectionView.snackbarAnchor)
    }

    fun getView(): View = view

    fun onResume(savedState: Any?, navFrom: String?) = sectionView.setActive(true, true)

    fun onPause() = sectionView.setActive(false, true)

    companion object {
        const val SECTION_ID = "flipboard/tv/home"
        private const val NAV_FROM = "flipboard_tv_home"
    }
}
