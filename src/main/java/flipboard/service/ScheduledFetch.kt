/*
 * A base for fetch types that holds only whether a refetch should be scheduled.
 */
package flipboard.service

abstract class ScheduledFetch internal constructor(internal val shouldScheduleRefetch: Boolean) {

}
