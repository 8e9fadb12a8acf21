/*
 * Gives screens app-wide objects, mostly taken from FlipboardManager.
 */
package bg

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import flipboard.service.FlipboardManager
import md.ContributorPresenter

/** Hands the screens the app-wide parts they use. */
object ServiceLocator {
    /**
     * Returns the object itself so that Java callers can reach it statically.
     */
    @JvmStatic
    fun get() = this

    /**
     * Casts the manager's appContext. This throws ClassCastException if it is not an Application.
     */
    @JvmStatic
    fun application() = FlipboardManager.instance.appContext as Application

    /** The owner of the app's whole run: what is observed with it stays observed until removed. */
    fun lifecycleOwner(): LifecycleOwner = ProcessLifecycleOwner.get()

    /** A presenter of the signed-in user's contributions, for [fragment]'s view. */
    fun contributorPresenter(fragment: Fragment) = ContributorPresenter(FlipboardManager.instance.user)
}
