package app.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import events.StoryItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import lifecycle.LifecycleProvider
import app.res.IdRes

/**
 * A base fragment class that implements LifecycleProvider.
 */
open class BaseFragment : Fragment(), LifecycleProvider<StoryItemHolder> {
    /**
     * Set false on attach and true on detach, the reverse of what the name suggests.
     */
    private var attached = false

    /**
     * A BehaviorSubject replays the latest lifecycle event to new subscribers.
     */
    private val lifecycleSubject = BehaviorSubject.create<StoryItemHolder>()

    /** The toolbar whose menu clicks reach this fragment while its view lives. */
    private var menuToolbar: FLToolbar? = null
    private val menuClickListener = Toolbar.OnMenuItemClickListener { onToolbarMenuItem(it) }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(StoryItemHolder.START)
        if (hasToolbar()) onShowToolbar() else onHideToolbar()
    }

    /** A fragment with a toolbar of its host's shows it when it starts; the others hide it. */
    open fun hasToolbar() = false

    open fun onShowToolbar() {}

    open fun onHideToolbar() {}

    /** The title the host shows for this fragment. */
    fun setToolbarTitle(title: String) {
        activity?.title = title
    }

    /**
     * Events for teardown callbacks are emitted before the super call, so subscribers react while
     * the fragment is still in that state.
     */
    override fun onStop() {
        lifecycleSubject.onNext(StoryItemHolder.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(StoryItemHolder.CREATE_VIEW)
        if (isAdded) {
            // A toolbar inside this fragment's view takes precedence over the activity's toolbar.
            val toolbar = view.findViewById<FLToolbar>(IdRes.toolbar) ?: getFlipboardActivity()?.toolbar
            // Toolbar menu clicks go through the normal options menu handling.
            toolbar?.addMenuClickListener(menuClickListener)
            menuToolbar = toolbar
        }
    }

    /**
     * Called when a toolbar menu item is clicked.
     * @param menuItem the menu item that was clicked
     * @return the value returned by calling [.onOptionsItemSelected]
     */
    private fun onToolbarMenuItem(menuItem: MenuItem): Boolean {
        return onOptionsItemSelected(menuItem)
    }

    override fun startActivity(intent: Intent) {
        // Mark the intent as launched from a FlipboardActivity.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    /**
     * @return Return attached FlipboardActivity, null if not attached.
     */
    fun getActivityOrNull(): FlipboardActivity? {
        return getFlipboardActivity()
    }

    /**
     * @return Return attached FlipboardActivity, null if not attached.
     */
    fun getFlipboardActivity(): FlipboardActivity? {
        // Throws ClassCastException if the host activity is not a FlipboardActivity.
        return activity as FlipboardActivity?
    }

    /**
     * Hidden so callers cannot push events into the subject.
     */
    override fun lifecycle(): Observable<StoryItemHolder> = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attached = false
        lifecycleSubject.onNext(StoryItemHolder.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(StoryItemHolder.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(StoryItemHolder.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(StoryItemHolder.DESTROY_VIEW)
        menuToolbar?.removeMenuClickListener(menuClickListener)
        menuToolbar = null
        super.onDestroyView()
    }

    override fun onDetach() {
        attached = true
        lifecycleSubject.onNext(StoryItemHolder.DETACH)
        super.onDetach()
    }
}
