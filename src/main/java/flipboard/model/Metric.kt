/*
 * A single counted figure, where type defaults to empty and raw defaults to zero.
 */
package flipboard.model

/** One count of a profile or a topic: its [type], the count shown ([value]) and the number ([raw]). */
class Metric(var type: String = "") {
    var value: String? = null
    var raw = 0
}
