/*
 * Reads the configuration on each call and inverts its disableExperiments flag.
 */
package experiments

import flipboard.service.AppConfig

/** Experiments run unless the configuration turns them off. */
object ExperimentsSwitch {
    @JvmStatic
    fun isEnabled(): Boolean = !AppConfig.getConfig().disableExperiments
}
