/*
 * Keeps all known groups in one insertion-ordered map, and every function locks on the map itself.
 * Server groups and exposures write to the same map, so a later write for an id replaces its group
 * but keeps the id's first position. Readers get a copy taken under the lock. For example, writes
 * 12→b and then 7→a give the report lines "12:b" and "7:a".
 */
package experiments

/**
 * The experiments the user takes part in: the groups the server assigned (sent with the feed) and
 * the exposures the app logged when a user was put in a group. Ad requests and issue reports carry them.
 */
object ExperimentLogger {
    private val experiments = LinkedHashMap<String, String>()

    /** The groups the server sent, by experiment id. */
    @JvmStatic
    fun log(serverExperiments: Map<String, Any?>?) = synchronized(experiments) {
        // A null map does nothing, null groups are skipped, and any other value is stored as its
        // toString.
        serverExperiments?.forEach { (id, group) -> if (group != null) experiments[id] = group.toString() }
    }

    /** The user was put in [groupId] of [experimentId]. */
    @JvmStatic
    fun logExposure(experimentId: String, groupId: String) = synchronized(experiments) {
        experiments[experimentId] = groupId
    }

    /** Forgets the groups, so the next exposures are logged again (after an override changed). */
    @JvmStatic
    fun clear() = synchronized(experiments) { experiments.clear() }

    /** Group by experiment id. */
    @JvmStatic
    fun getExperiments(): Map<String, String> = synchronized(experiments) { LinkedHashMap(experiments) }

    /** The running experiments as "id:group" entries. */
    @JvmStatic
    fun getRunningExperimentsList(): List<String> = getExperiments().map { (id, group) -> "$id:$group" }

    /** One "id:group" line each, for the issue report. */
    @JvmStatic
    fun contents(): String = getRunningExperimentsList().joinToString("\n")
}
