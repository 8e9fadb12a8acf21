package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import app.res.ResourceIds

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        R0(ResourceIds.preference_radio_button)
    }

    // A checked radio button stays checked when clicked again.
    override fun a0() {
        if (!X0()) {
            super.a0()
        }
    }
}
