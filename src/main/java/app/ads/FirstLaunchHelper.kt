/*
 * Runs the first-launch flow. startFirstLaunch checks the login, shows a progress dialog and
 * defers setupFirstRun until after launch. setupFirstRun merges the pending sections with the
 * configured default sections, follows those not yet followed, and hands the user's sections to
 * openFirstRunSections, which persists them and refreshes a few of them. FirstRunSectionObserver
 * waits for those refreshes to finish, then opens the tiles page or shows an error dialog.
 * firstRunDone and firstRunActive are shared across these calls so the one-time cleanup runs at
 * most once.
 */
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.AccountHelper
import util.Observer
import onboarding.OnboardingManager

object FirstLaunchHelper {
  /**
   * Set to true each time the observer opens the tiles page, and checked before the one-time
   * cleanup.
   */
  var firstRunDone: Boolean = false
  /**
   * Reset to false at the start of every setupFirstRun, and set to true just before the cleanup
   * runs.
   */
  private var firstRunActive: Boolean = false

  private fun setupFirstRun(context: FlipboardActivity, first: ConfigFirstLaunch?, sections: Set<FirstRunSection>) {
    firstRunActive = false
    val allSections = ArrayList(sections)
    val useTopicPicker = FlipboardManager.instance.isTopicPickerEnabled
    val topicDefaultSections = first?.TopicPickerDefaultSections
    // TopicPickerDefaultSections is used only when the topic picker is off and that list exists;
    // otherwise DefaultSections is used, or nothing when there is no config.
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
        // Clamps the insert position to the list end; for example, with one pending section and
        // insertIndex 2, the section goes to index 1, and the next goes to index 2, which is again
        // the end.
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

    // Only sections the user doesn't already follow are followed below.
    for (section in allSections) {
      if (!FlipboardManager.instance.isSectionFollowed(section.remoteid)) {
        toOpen.add(section)
      }
    }

    val sectionsToOpen = toOpen.map { Section(it.remoteid, null, it.title, "flipboard", null, false) }

    // The third argument is true only for the last section; with three sections, only count 2
    // passes true.
    for ((count, section) in sectionsToOpen.withIndex()) {
      FlipboardManager.instance.user.followSection(
          section,
          true,
          count == sectionsToOpen.size - 1
      )
    }

    // Refresh sections
    val sections = FlipboardManager.instance.user.sections
    // Gets the user's full section list after the follows above, not just the newly opened ones.
    openFirstRunSections(context, sections)
  }

  private fun openFirstRunSections(context: FlipboardActivity, sections: List<Section>) {
    FlipboardManager.instance.user.persistSections()

    val initialRefreshSections: MutableList<Section> = ArrayList(3)
    // The default section comes first, then the first three sections reversed; sections A, B, C, D
    // give [default, C, B, A].
    initialRefreshSections.add(FlipboardManager.instance.user.defaultSection())
    // Refreshes the default section plus up to the first three sections in reverse order.
    initialRefreshSections += sections.take(3).reversed()

    // The remoteId of every user section is passed, not only those being refreshed.
    val twitterHandles = sections.map { section -> section.remoteId }

    // One observer instance receives the notifications of every refreshed section.
    FeedUpdater.refreshSections(initialRefreshSections, true, false, -1,
        twitterHandles, mapOf(), FirstRunSectionObserver(context))
  }

  private class FirstRunSectionObserver internal constructor(private val activity: FlipboardActivity) : Observer<Section, Section.SectionKey, Any> {
    private var exception: Exception? = null
    private var hasTiles: Boolean = false
    private var dialogShown: Boolean = false

    override fun onNotify(observable: Section, key: Section.SectionKey, value: Any?) {
      when (key) {
        // Only the first reported exception is kept.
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
            // After one completed section has loaded items, later completions do nothing.
            if (!hasTiles) {
              hasTiles = observable.isItemsLoaded
              if (!dialogShown) {
                if (hasTiles) {
                  FlipboardManager.instance.runOnMain {
                    FlipboardManager.instance.refreshAccount()
                    val intent = TabletTocActivity.newIntent(activity, TabletTocActivity.Mode.OPEN_TILES_PAGE)
                    // Clears the task so the first-launch activity does not remain behind the
                    // tiles page.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.finish()
                    activity.startActivity(intent)
                    // The cleanup clears pendingSections, so it must run only once even if
                    // completions race.
                    if (!firstRunDone && !firstRunActive) {
                      firstRunActive = true

                      AccountHelper.markDone("firstlaunch")

                      FlipboardManager.instance.pendingSections.clear()
                      FlipboardManager.instance.sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
                    }
                    firstRunDone = true
                  }
                } else {
                  FlipboardManager.instance.runOnMain {
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle(AppStrings.errorTitle)
                    builder.setMessage(AppStrings.firstLaunchFailedMessage)
                    builder.setPositiveButton(AppStrings.ok_button, null)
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
    // Without a login, an error dialog is shown and the flow stops before any state is written.
    if (!FlipboardManager.instance.isLoggedIn) {
      val dialogFragment = ListDialogFragment()
      dialogFragment.setTitle(AppStrings.errorTitle)
      dialogFragment.setMessage(AppStrings.firstLaunchUnavailableMessage)
      dialogFragment.setPositiveButton(AppStrings.ok_button)
      dialogFragment.show(flipboardActivity.supportFragmentManager, "error")
      return
    }
    flipboardActivity.createProgressDialogBuilder().setMessageRes(AppStrings.loading).show()
    FlipboardManager.instance.sharedPreferences.edit().putBoolean("fresh_user", true).apply()
    // Setup waits for launch; the pendingSections it is given are cleared only on success.
    FlipboardManager.instance.runAfterLaunch {
      setupFirstRun(flipboardActivity, OnboardingManager.configFirstLaunch,
          FlipboardManager.instance.pendingSections)
    }
  }
}
