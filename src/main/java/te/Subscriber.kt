/*
 * One method, called when the shown data should be fetched again.
 */
package te

/** Something that shows data and can fetch it anew. */
interface Subscriber {
    fun onRefresh()
}
