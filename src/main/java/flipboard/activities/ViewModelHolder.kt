/*
 * Returns the activity-scoped LoginState view model; repeated calls get the same instance while
 * that activity's ViewModelStore survives.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelHolder(private val fragment: FragmentActivity) :
    Function0<ViewModel> {
    override fun invoke(): ViewModel {
        return ViewModelProvider(fragment).get(AccountLoginActivity.LoginState::class.java)
    }
}
