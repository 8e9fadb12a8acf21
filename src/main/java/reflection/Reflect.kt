package reflection

import kotlin.reflect.KFunction
import eo.x_2
import nm.k0_2
import nm.k_2
import nn.h_2
import pn.f_2

/**
 * Returns the [KFunction] instance corresponding to the given Java [Function] instance, or `null`
 * if this function cannot be represented as an instance of [KFunction].
 */
fun <R> Function<R>.reflect(): KFunction<R>? {
    // Returns null when the lambda's class has no Metadata annotation or its data1 is empty.
    val metadata = this.javaClass.getAnnotation(Metadata::class.java)

    return metadata?.let { metadata ->
        val d1 = metadata.data1.takeIf { it.isNotEmpty() }
        d1?.let {
            val (strings, proto) = pn.i_2.j(it, metadata.data2)
            // Bit 0x8 of extraInt is passed to f_2 as its boolean flag, alongside the metadata
            // version.
            val flags = f_2(metadata.metadataVersion, (metadata.extraInt and 0x8) != 0)

            val klass = this.javaClass
            val loadedFunction = k0_2.e(
                    klass, proto, strings, h_2(proto.f0()), flags,
                    x_2::n
            )
            // Null when k0_2.e loads no function from the metadata. Otherwise the result is cast
            // to KFunction<R> without a check.
            loadedFunction?.let {
                k_2(nm.b_2.e, it) as KFunction<R>
            }
        }
    }
}
