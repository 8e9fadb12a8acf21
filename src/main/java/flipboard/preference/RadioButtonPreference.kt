package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import app.res.ResourceIds

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        layoutResource = ResourceIds.preference_radio_button
    }

    // A checked radio button stays checked when clicked again.
    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
