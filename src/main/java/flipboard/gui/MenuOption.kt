package flipboard.gui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Menu option with a name string resource, an icon drawable resource and an action.
 */
private class MenuOption(@StringRes val optionNameResId: Int, @DrawableRes val optionIconResId: Int, val optionAction: () -> Unit)
