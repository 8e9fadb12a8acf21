package hi

import flipboard.service.AppConfig

/** Search for more topics from the home carousel: on where the configuration enables search. */
object TopicsSearchExperiment {
    fun isEnabled() = AppConfig.getConfig().enableStorySearch
}
