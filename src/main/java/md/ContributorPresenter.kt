package md

import androidx.lifecycle.MutableLiveData
import bg.ServiceLocator
import flipboard.service.FlipboardManager
import flipboard.service.User
import gg.LoadState
import io.reactivex.disposables.Disposable
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/**
 * Loads the magazines [user] contributes to, telling its screen through three states which panel
 * shows: progress while loading, content when there are some, empty when there are none or the
 * load failed.
 */
class ContributorPresenter(private val user: User) {
    /** A panel's state, observed with the app-wide owner, so its observers are removed by hand. */
    class State : MutableLiveData<LoadState>() {
        fun removeObservers() = removeObservers(ServiceLocator.get().lifecycleOwner())
    }

    private val progress = State()
    private val empty = State()
    private val content = State()
    private var loading: Disposable? = null

    fun progressState() = progress

    fun emptyState() = empty

    fun contentState() = content

    /** Loads once; the states already loaded are shown again as they are. */
    fun start() {
        if (content.value == null && loading == null) load()
    }

    fun retry() = load()

    fun refresh() = load()

    fun release() {
        loading?.dispose()
        loading = null
    }

    private fun load() {
        release()
        show(progress = true, empty = false, content = false)
        loading = FlipboardManager.instance.flapClient.api.getContributorMagazines(user.uid)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { show(progress = false, empty = it.magazines.isEmpty(), content = it.magazines.isNotEmpty()) }
            .doOnError { show(progress = false, empty = true, content = false) }
            .doFinally { loading = null }
            .subscribeWith(ErrorHandler())
    }

    private fun show(progress: Boolean, empty: Boolean, content: Boolean) {
        this.progress.value = LoadState(progress)
        this.empty.value = LoadState(empty)
        this.content.value = LoadState(content)
    }
}
