/*
 * Function object that returns the SectionViewModel from the activity's ViewModelProvider, so
 * repeated calls on one activity return the same instance.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

class SectionViewModelInitializer(val activity: FragmentActivity): () -> SectionActivity.SectionViewModel {
    override fun invoke(): SectionActivity.SectionViewModel {
        return ViewModelProvider(activity).get(SectionActivity.SectionViewModel::class.java)
    }
}
