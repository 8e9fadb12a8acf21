/*
 * A ScheduledFetch whose refetch flag is always set to true.
 */
package flipboard.service

internal class RefetchingFetch : ScheduledFetch(true)
