package utils

import android.view.View
import app.ads.ViewContextUtils
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import io.reactivex.Observable
import util.bindTo

/** The activity that shows [view]. */
fun activity(view: View): FlipboardActivity = ViewContextUtils.findActivity(view)

/** Ends the stream when [view] leaves its window. */
fun <T : Any> Observable<T>.bindLifecycle(view: View): Observable<T> = bindTo(view)

/** No one is signed in: the user is the anonymous one. */
val User.isLoggedOut: Boolean get() = !isLoggedIn

/** No one is signed in on this device. */
fun isLoggedOut(): Boolean = FlipboardManager.instance.user.isLoggedOut
