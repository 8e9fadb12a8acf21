/*
 * Writes the two booleans into two shared BooleanRef holders, so any code holding those refs reads
 * the last pair passed.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref.BooleanRef

class BooleanPairSetter(
    private val first: BooleanRef,
    private val second: BooleanRef
) : (Boolean, Boolean) -> Unit {
    fun assignFlags(a1: Boolean, a2: Boolean) {
        first.element = a1
        second.element = a2
    }

    override fun invoke(p1: Boolean, p2: Boolean) = assignFlags(p1, p2)
}
