/*
 * Base presenter for a section's scrolling list. It tracks the first visible position, loads more
 * items when scrolling stops while active, and offers a snackbar that returns to the old position
 * after a jump to the top. onViewReady records the initial position, hooks the scroll listener and
 * registers a usage tracker under this section in the shared SectionState. setActive relies on
 * that tracker: without it the start, resume, pause and stop calls do nothing. Subscriptions
 * collect in disposables and are disposed in onDestroy.
 */
package app.ads2

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import io.reactivex.disposables.Disposable
import app.ads.SectionState
import app.ads.ViewContextUtils
import ui.ViewAnimator
import util.ObservableUtils
import flipboard.service.sectionId

abstract class SectionScrollPresenter constructor(
  @get:JvmName("getPresentedSection") protected val section: Section,
  protected val model: SectionState,
  navFrom: String
) : SectionScroller {
  protected val disposables: MutableList<Disposable> = ArrayList()
  private var active = false
  private var pendingSnackbar: com.google.android.material.snackbar.Snackbar? = null
  protected var navFrom: String = navFrom
    private set
  /**
   * -1 until the first layout gives a position. After that it follows the first visible item.
   */
  protected var scrollPosition = -1
    private set
  private val scrollEnabled: Boolean = true
  private val originSection: Section = section
  protected abstract val recyclerView: RecyclerView
  protected abstract val layoutManager: LinearLayoutManager
  abstract val snackbarAnchor: View

  abstract fun loadMore()

  protected abstract fun createSectionState(): SectionViewUsageTracker

  override fun isAtTop(): Boolean = !recyclerView.canScrollVertically(-1)

  override fun isEnabled(): Boolean = scrollEnabled

  override fun getSection(): Section? = originSection

  override fun scrollTo(position: Int) {
    scrollToPosition(position)
  }

  protected fun isActive(): Boolean {
    return active
  }

  fun removeScrollListener(listener: RecyclerView.OnScrollListener) {
    recyclerView.removeOnScrollListener(listener)
  }

  fun addScrollListener(listener: RecyclerView.OnScrollListener) {
    recyclerView.addOnScrollListener(listener)
  }

  override fun showResumeSnackbar() {
    // Prefers the first fully visible item. When none is fully visible, e.g. a tall item filling
    // the screen gives NO_POSITION, the last tracked position is used.
    var scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
    if (scrollPosition == RecyclerView.NO_POSITION) {
      scrollPosition = this.scrollPosition
    }
    scrollToPosition(0)
    // Only one snackbar is kept pending. The new one may be null when the position is below the
    // threshold or user comms shows the offer instead.
    pendingSnackbar?.let { it.dismiss() }
    pendingSnackbar = createSnackbar(snackbarAnchor, scrollPosition)
  }

  open fun createSnackbar(view: View, scrollPosition: Int): com.google.android.material.snackbar.Snackbar? {
    return SectionScroller.ScrollSnackbarHelper.createResumeSnackbar(this, view, scrollPosition)
  }

  override fun onViewReady(savedInstanceState: Bundle?) {
    val recyclerView = this.recyclerView
    // Reads the position now if the list is already laid out. Otherwise it reads it on the next
    // layout change, and the listener removes itself so it fires once.
    if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
      scrollPosition = layoutManager.findFirstVisibleItemPosition()
    } else {
      recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
          v.removeOnLayoutChangeListener(this)
          scrollPosition = layoutManager.findFirstVisibleItemPosition()
        }
      })
    }
    this.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive()) {
          loadMore()
        }
      }

      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Upward scrolls leave the recorded position at its value from the last downward scroll.
        if (dy > 0) {
          scrollPosition = layoutManager.findFirstVisibleItemPosition()
        }
      }
    })
    model.sectionStates[section] = createSectionState()

    disposables += ViewContextUtils.bindToView(SectionViewUsageTracker.timeSpentEvents(), recyclerView)
      .filter { sectionTimeSpent -> sectionTimeSpent.sectionId == section.sectionId }
      .doOnNext { sectionTimeSpent ->
        val sectionState: SectionViewUsageTracker? = model.sectionStates[section]
        // Time spent events for this section add to the stored tracker's total, and are dropped
        // when no tracker is stored.
        sectionState?.let { it.timeSpent = it.timeSpent + sectionTimeSpent.timeSpent }
      }
      .subscribe()

    disposables += ObservableUtils.observeOnMain(
      ViewContextUtils.bindToView(section.itemEventBus.events(), snackbarAnchor)
        .filter { event -> event is Section.SectionEvent.FetchTriggered }
    )
      .doOnNext {
        // A new fetch makes the resume offer stale, so the snackbar is dismissed and forgotten.
        pendingSnackbar?.let { it.dismiss() }
        pendingSnackbar = null
      }
      .subscribe()
  }

  override fun setActive(active: Boolean, animate: Boolean) {
    // Repeated calls with the same state do nothing, so the tracker changes only once per switch.
    if (this.active != active) {
      this.active = active
      ViewAnimator.setActive(snackbarAnchor, active)
      if (active) {
        resumeLoad()
      } else {
        toggleFetch()
      }
    }
  }

  protected open fun resumeLoad() {
    val state: SectionViewUsageTracker? = model.sectionStates.get(section)
    // A paused tracker resumes. Otherwise a fresh start is recorded with the current navFrom.
    if (state != null && state.isPaused) {
      model.sectionStates.get(section)?.let { it.resume() }
    } else {
      model.sectionStates.get(section)?.let { it.start(section, navFrom) }
    }
  }

  override fun onBackground() {
    // Later start and stop calls on the tracker receive "background" as navFrom.
    navFrom = "background"
  }

  override fun onDestroy() {
    pendingSnackbar = null
    for (disposable in disposables) {
      disposable.dispose()
    }
  }

  override fun saveState(): Bundle? {
    return null
  }

  private fun toggleFetch() {
    // When the section's flag is set, the tracker only pauses and the flag is cleared, so the next
    // activation resumes it. Otherwise it stops, and navFrom becomes the model's current key for
    // the next start.
    if (model.sectionFlags[section] == true) {
      model.sectionStates[section]?.let { it.pause() }
      model.sectionFlags[section] = false
    } else {
      model.sectionStates[section]?.let { it.stop(section, navFrom) }
      navFrom = model.currentKey
    }
  }

  private fun scrollToPosition(position: Int) {
    // With threshold 10, scrolling to 0 from position 50 first jumps to 10, then smooth scrolls
    // the rest. Scrolling to 40 jumps to 30 first. Targets of 10 or less, or 0 from a position of
    // 10 or less, only smooth scroll.
    val visibleThreshold = 10
    // Jump near the target first, then let the posted scroll cover the rest.
    if (position == 0 && scrollPosition > visibleThreshold) {
      recyclerView.scrollToPosition(visibleThreshold)
    } else if (position > visibleThreshold) {
      recyclerView.scrollToPosition(position - visibleThreshold)
    }
    recyclerView.post { recyclerView.smoothScrollToPosition(position) }
  }
}
