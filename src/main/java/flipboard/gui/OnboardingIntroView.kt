/*
 * Inflates the onboarding intro layout, sets its title and underlines a fixed span of it, and
 * exposes the continue button.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.res.IdRes
import app.res.ResourceIds

class OnboardingIntroView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val continueButton by bindView<IconButton>(IdRes.intro_continue_button)

    init {
        inflate(context, ResourceIds.onboarding_intro, this)

        val textString = "Discover and share the stories that matter to you"
        findViewById<FLPartialUnderlineTextView>(IdRes.intro_title).apply {
            text = textString
            // These bounds are character positions in textString, so changing the text means
            // rechecking them.
            setUnderlineLowerBound(36)
            setUnderlineUpperBound(42)
        }
    }
}
