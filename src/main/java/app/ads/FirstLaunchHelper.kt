package app.ads

import android.content.DialogInterface
import android.content.Intent
import app.res.AppStrings
import dialogs.ListDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.prefs
import s7.AlertDialogBuilder
import util.ObservableListener
import onboarding.OnboardingManager

object FirstLaunchHelper {
  var firstRunDone: Boolean = false
  private var firstRunActive: Boolean = false

  private fun setupFirstRun(context: FlipboardActivity, first: ConfigFirstLaunch?, sections: Set<FirstRunSection>) {
    firstRunActive = false
    val allSections = ArrayList(sections)
    val useTopicPicker = FlipboardManager.instance.isTopicPickerEnabled
    val topicDefaultSections = first?.TopicPickerDefaultSections
    // The topic-picker defaults are used only when the topic picker is off and they exist;
    // otherwise the plain defaults apply, or none.
    val defaultSections = if (useTopicPicker || topicDefaultSections == null) {
      first?.DefaultSections ?: emptyList()
    } else {
      topicDefaultSections
    }

    // already followed default sections go in from index 2 on, the others are appended
    var insertIndex = 2
    for (section in defaultSections) {
      if (FlipboardManager.instance.isSectionFollowed(section.remoteid)) {
        val toMoveIndex: Int
        // Clamped to the list size so add() never throws; for example with one section the first
        // followed default goes to index 1.
        toMoveIndex = if (insertIndex <= allSections.size) {
          insertIndex
        } else {
          allSections.size
        }
        allSections.add(toMoveIndex, section)
        insertIndex++
      } else {
        allSections.add(section)
      }
    }

    // open any sections we haven't followed before
    val toOpen: MutableList<FirstRunSection> = ArrayList()

    for (section in allSections) {
      if (!FlipboardManager.instance.isSectionFollowed(section.remoteid)) {
        toOpen.add(section)
      }
    }

    val sectionsToOpen = toOpen.map { Section(it, it.title) }

    for ((count, section) in sectionsToOpen.withIndex()) {
      FlipboardManager.instance.user.addSection(
          section,
          true,
          count == sectionsToOpen.size - 1,
          "firstlaunch",
          null,
          null
      )
    }

    // Refresh sections
    val sections = FlipboardManager.instance.user.sections
    openFirstRunSections(context, sections)
  }

  private fun openFirstRunSections(context: FlipboardActivity, sections: List<Section>) {
    for (section in sections) {
      section.setSelected(true)
    }

    FlipboardManager.instance.user.persistSections()

    val initialRefreshSections: MutableList<Section> = ArrayList(3)
    initialRefreshSections.add(FlipboardManager.instance.user.defaultSection())
    // Refreshes the default section plus up to the first three sections in reverse order.
    initialRefreshSections += sections.take(3).reversed()

    val twitterHandles = sections.map { section -> section.remoteId }

    FeedUpdater.refreshSectionWithOptions(initialRefreshSections, true, false, -1,
        twitterHandles, mapOf(), FirstRunSectionObserver(context))
  }

  private class FirstRunSectionObserver internal constructor(private val activity: FlipboardActivity) : ObservableListener<Section, Section.SectionKey, Any?> {
    private var exception: Exception? = null
    private var hasTiles: Boolean = false
    private var dialogShown: Boolean = false

    override fun onEvent(observable: Section, key: Section.SectionKey, value: Any?) {
      when (key) {
        Section.SectionKey.EXCEPTION -> if (exception == null) {
          exception = value as Exception
        }
        Section.SectionKey.IN_PROGRESS -> {
          val inProgress = value as Boolean
          if (inProgress) {
            // still loading
          } else {
            // load complete
            observable.removeObserver(this)
            if (!hasTiles) {
              hasTiles = observable.hasTiles()
              if (!dialogShown) {
                if (hasTiles) {
                  FlipboardManager.instance.runOnReady {
                    FlipboardManager.instance.refreshUser()
                    val intent = TabletTocActivity.newIntent(activity, TabletTocActivity.Mode.OPEN_TILES_PAGE)
                    // Clearing the task drops the onboarding screens from the back stack before
                    // the tiles page opens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.finish()
                    activity.startActivity(intent)
                    // firstRunActive guards the one-time first-launch bookkeeping so it is not
                    // repeated if several sections complete.
                    if (!firstRunDone && !firstRunActive) {
                      firstRunActive = true

                      AuthResult.track("firstlaunch")

                      FlipboardManager.instance.setFirstRun(false)
                      FlipboardManager.instance.pendingSections.clear()
                      prefs.edit().remove("key_playstore_flipit_redirect").apply()
                    }
                    firstRunDone = true
                  }
                } else {
                  FlipboardManager.instance.runOnReady {
                    val builder = AlertDialogBuilder(activity)
                    builder.setTitleText(AppStrings.errorTitle)
                    builder.setMessage(AppStrings.firstLaunchFailedMessage)
                    builder.setPositiveButton(AppStrings.okButton, null)
                    builder.setNegativeButton(AppStrings.moreInfoButton, DialogInterface.OnClickListener { dialog, which ->
                      WebLinkOpener.open(activity)
                    })
                    activity.createAndShowDialog(builder)
                  }
                }
              }
            }
          }
        }
        else -> {
        }
      }
    }

  }

  /**
   * Runs the first launch flow for [flipboardActivity], or shows an error dialog when it can't be started.
   */
  @JvmStatic
  fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
    // Without a login the flow stops here with an error dialog and nothing is set up.
    if (!FlipboardManager.instance.networkComponent.isLoggedIn) {
      val dialogFragment = ListDialogFragment()
      dialogFragment.setTitle(AppStrings.errorTitle)
      dialogFragment.message = flipboardActivity.getString(AppStrings.firstLaunchUnavailableMessage)
      dialogFragment.positiveButtonText = AppStrings.okButton
      dialogFragment.show(flipboardActivity.supportFragmentManager, "error")
      return
    }
    flipboardActivity.createProgressDialogBuilder().setMessage(AppStrings.loadingMessage).show()
    prefs.edit().putBoolean("fresh_user", true).apply()
    // Setup waits for launch to finish so the manager and pending sections are ready.
    FlipboardManager.instance.runAfterLaunch {
      setupFirstRun(flipboardActivity, OnboardingManager.configFirstLaunch,
          FlipboardManager.instance.pendingSections)
    }
  }
}
