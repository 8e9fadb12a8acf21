/*
 * Defines a sign-in source: startSignIn launches its flow from an activity, and the activity
 * offers each result to handleActivityResult, whose Boolean says whether the provider used it.
 */
package app.signin

import android.app.Activity
import android.content.Intent

/** A service the user can sign in with: it starts its own sign-in and takes the results meant for it. */
interface LoginProvider {
    fun startSignIn(activity: Activity)

    /** True when the result was this provider's. */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
