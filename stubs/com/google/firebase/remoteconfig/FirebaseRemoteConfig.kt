// Stand-in for Firebase Remote Config, which is not served: the members the app calls.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** No remote configuration is fetched: the app keeps its defaults. */
class FirebaseRemoteConfig private constructor() {

    /** Completes at once with false: no new values were activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
