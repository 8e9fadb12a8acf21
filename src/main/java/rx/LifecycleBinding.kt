package rx

import events.StoryItemHolder
import io.reactivex.ObservableTransformer
import lifecycle.LifecycleProvider

/** Ends streams when a fragment is destroyed. */
object LifecycleBinding {
    /** Passes the stream on until [provider] is destroyed; without a provider, as it is. */
    @JvmStatic
    fun <T : Any> bindTo(provider: LifecycleProvider<StoryItemHolder>?): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        provider?.let { upstream.takeUntil(it.lifecycle().filter { event -> event == StoryItemHolder.DESTROY }) } ?: upstream
    }
}
