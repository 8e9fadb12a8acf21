package app.ads

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.AppCenter

object CrashReporting {

  @JvmStatic
  fun initCrashes(application: Application, appSecret: String) {
    // The additional info provider is registered on Crashes before AppCenter.start is called with the
    // secret.
    Crashes.setListener(AdditionalInfoProvider())

    AppCenter.start(application, appSecret, Crashes::class.java)
  }
}
