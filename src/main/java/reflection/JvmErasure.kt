package reflection

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import nm.b0_2
import sm.e_2
import sm.f_2

/**
 * Maps a classifier to the class it erases to at runtime. Classifiers that are neither classes nor
 * type parameters throw b0_2.
 */
fun KClassifier.jvmErasure(): KClass<*> = when (this) {
    // If this classifier is a class, return it
    is KClass<*> -> this

    is KTypeParameter -> {
        // Otherwise, this classifier is a type parameter. Then we take all upper bounds of this
        // type parameter and find the first bound whose classifier is a class that is neither an
        // interface nor an annotation class. If there's no such bound, the first bound is used,
        // and if there are no bounds at all, Any is returned.
        (this.upperBounds.find {
            // Bounds whose classifier does not resolve to an e_2 are skipped here. The chosen
            // bound is erased recursively, so a bound that is itself a type parameter resolves
            // through its own bounds.
            val classDescriptor = (it as KTypeImpl).e().X0().s() as? e_2
            classDescriptor != null && classDescriptor.r() != f_2.INTERFACE && classDescriptor.r() != f_2.ANNOTATION_CLASS
        } ?: upperBounds.firstOrNull())?.jvmErasure()
        ?: Any::class
    }

    else -> throw b0_2("Cannot calculate JVM erasure for type: $this")
}

/**
 * A type without a classifier throws instead of falling back to Any.
 */
fun KType.jvmErasure(): KClass<*> = classifier?.jvmErasure()
        ?: throw b0_2("Cannot calculate JVM erasure for type: $this")
