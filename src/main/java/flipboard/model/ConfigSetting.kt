package flipboard.model

/** The app's configuration settings, with their defaults. */
class ConfigSetting {
    val happyUserMinimumDaysSinceLastCrash = 7
    val happyUserMinimumDetailViewsSinceLastCrash = 10
    val happyUserHasOwnLocale = false
    val activeUserMinimumAppUsesPeriod = 7
    val activeUserMinimumAppUsesLastPeriod = 3
}
