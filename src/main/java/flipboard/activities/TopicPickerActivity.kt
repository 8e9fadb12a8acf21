/*
 * Runs a first-launch topic picker. Editorial topics come from the recommended-boards API and fill
 * a RecyclerView whose row holders each carry four tag views. Tapping a tag adds it to, or removes
 * it from, a map kept in the view model. The continue button stays disabled until three topics are
 * picked. Continuing saves the picks and then either completes onboarding or opens account login,
 * depending on the experiment flag. A failed or empty fetch shows a toast and a retry button that
 * runs the same load again. Enter and exit usage events report how many topics were shown and
 * picked.
 */
package flipboard.activities

import app.account.LoginResult
import app.account.ActivityStateViewModel
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.experiments.Override768Experiment
import flipboard.gui.IconButton
import flipboard.gui.ToastUtils
import flipboard.gui.TopicTagView
import flipboard.gui.ViewUtils
import flipboard.gui.section.LegalInfoHelper
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import onboarding.OnboardingManager
import app.ads.CrashReporter.logNonFatal
import app.res.AppLayouts
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.IdRes
import io.reactivex.Observable
import topics.TopicTagRowView
import app.ads2.TopicTagRows
import app.ads2.TopicTagRows.TopicRow.TopicListRow
import util.observeOnMain
import util.subscribeOnIo

open class TopicPickerActivity : FlipboardActivity() {

    private val loginButton: View by ViewUtils.bindView(this, IdRes.topic_picker_login)

    private val continueButton: IconButton by ViewUtils.bindView(this, IdRes.topic_picker_continue)

    private val legalInfoTextView: TextView by ViewUtils.bindView(this, IdRes.topic_picker_legal_info)

    private val retryButton: View by ViewUtils.bindView(this, IdRes.topic_picker_retry)

    private val defaultTintColor: Int by ViewUtils.bindColor(this, BackgroundResources.topic_picker_default_tint)

    private val enabledTintColor: Int by ViewUtils.bindColor(this, BackgroundResources.topic_picker_enabled_tint)

    private val experimentTintColor: Int by ViewUtils.bindColor(this, BackgroundResources.topic_picker_experiment_tint)

    /**
     * Obtained through ViewModelProvider, so the selection map and the shown-id set outlive
     * configuration changes, while the views are rebuilt.
     */
    protected val viewModel: TopicPickerViewModel by lazy { ViewModelProvider(this).get(TopicPickerViewModel::class.java) }

    /**
     * Open so subclasses can change it. It is passed to login, legal info, relaunch, onboarding
     * state and every usage event.
     */
    protected open val navFrom: String = "firstlaunch"

    /**
     * One listener is shared by every tag view; TopicRowHolder's init attaches it. It finds the
     * topic through the view's tag.
     */
    private val topicClickListener = View.OnClickListener { onTopicTagClick(it) }

    override fun createViewModel(): TopicPickerViewModel {
        return viewModel
    }

    override fun getScreenName(): String {
        return "topic_picker"
    }

    private fun extractEditorialResults(recommendedBoards: RecommendedBoards): List<TopicInfo> = recommendedBoards.editorialResults

    private fun onContinueClick(view: View?) {
        submitExitEvent(false)
        completeSelection()
    }

    private fun onLoginClick(view: View?) {
        submitExitEvent(true)
        // Login chosen here reports method existing_user. Only a completed sign-up or login
        // relaunches, and it always passes true as the existing-account flag.
        AccountLoginActivity.startForResult(this, navFrom, null, true, true, false, false, false, 24242) { loginResult: LoginResult ->
            if (loginResult.isSignUpOrLoginCompleted) {
                launchMainActivity(true)
            }
        }
    }

    private fun onTopicTagClick(view: View) {
        // The tag is the TopicInfo stored by bindRow for this view's current position.
        val topicInfo = view.tag as TopicInfo
        // The map, keyed by remoteid, is the lasting state. bindRow recomputes isSelected from it
        // whenever a row is rebound, so the view flag alone would be lost on recycling.
        if (view.isSelected) {
            view.isSelected = false
            viewModel.selectedTopics.remove(topicInfo.remoteid)
        } else {
            view.isSelected = true
            viewModel.selectedTopics[topicInfo.remoteid] = topicInfo
        }
        updateContinueButton()
    }

    private fun submitExitEvent(success: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        usageEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.category_selector
        // success is always 1; only method distinguishes the login path from the continue path.
        usageEvent[UsageEvent.CommonEventData.method] = if (success) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
        // Counts distinct ids bound by TopicRowHolder so far, which means only topics that were
        // scrolled into view, not everything fetched.
        usageEvent[UsageEvent.CommonEventData.number_items] = viewModel.shownTopicIds.size
        usageEvent[UsageEvent.CommonEventData.tap_count] = viewModel.selectedTopics.size
        usageEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        usageEvent[UsageEvent.CommonEventData.success] = 1
        usageEvent.submit()
    }

    private fun loadTopics(topicPickerAdapter: TopicAdapter, isRetry: Boolean) {
        // The retry button stays hidden while a load runs; only onTopicsLoadFailed shows it again.
        retryButton.visibility = View.GONE
        topicPickerAdapter.showLoading()
        // An exception thrown inside doOnNext, such as the requireNotNull in onTopicsLoaded,
        // becomes an error downstream. It therefore reaches doOnError and the retry path like a
        // network failure.
        fetchEditorialTopics().observeOnMain().doOnNext { onTopicsLoaded(topicPickerAdapter, it) }.doOnError { t: Throwable -> onTopicsLoadFailed(topicPickerAdapter, isRetry, t) }.subscribe(ErrorHandler())
    }

    private fun onTopicsLoaded(topicPickerAdapter: TopicAdapter, topics: List<TopicInfo>?) {
        // A null or empty list throws IllegalArgumentException. For example, zero editorial
        // results leads to the toast and the retry button, not an empty list.
        val adjustedTopics = requireNotNull(if (topics != null && !topics.isEmpty()) topics else null) { "No results for editorial boards in multi-topic picker" }
        topicPickerAdapter.setTopics(adjustedTopics)
        topicPickerAdapter.showTopicsList()
    }

    private fun onTopicsLoadFailed(topicPickerAdapter: TopicAdapter, isRetry: Boolean, t: Throwable) {
        topicPickerAdapter.clearTopics()
        ToastUtils.show(this, getString(AppStrings.topics_load_error))
        // The message tells a first failure from one after retry, and the original throwable is
        // kept as the cause.
        val errorMessage = if (isRetry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker"
        logNonFatal(IllegalStateException(errorMessage, t))
        retryButton.visibility = View.VISIBLE
        // The listener is replaced on each failure and captures the same adapter, so a retry
        // reloads into the existing list.
        retryButton.setOnClickListener { view -> onRetryClick(topicPickerAdapter, view) }
    }

    private fun onRetryClick(topicPickerAdapter: TopicAdapter, view: View?) {
        loadTopics(topicPickerAdapter, true)
    }

    // At least three topics have to be picked before the button is enabled.
    private fun updateContinueButton() {
        // Worked example: with 1 topic picked the text asks for 3 - 1 = 2 more and the button is
        // disabled. At 3 picks it is enabled with the enabled tint.
        when {
            viewModel.selectedTopics.size < 3 -> {
                if (Override768Experiment.shouldUseEnthusiastFlow) {
                    continueButton.setText(getString(AppStrings.topic_picker_pick_more_experiment, 3 - viewModel.selectedTopics.size))
                    continueButton.setBackgroundTintColor(experimentTintColor)
                } else {
                    continueButton.setText(getString(AppStrings.topic_picker_pick_more, 3 - viewModel.selectedTopics.size))
                    continueButton.setBackgroundTintColor(defaultTintColor)
                }
                continueButton.isEnabled = false
            }
            else -> {
                if (Override768Experiment.shouldUseEnthusiastFlow) {
                    // The experiment flow shows the current pick count on the button; the default
                    // flow shows a plain label.
                    continueButton.setText(getString(AppStrings.topic_picker_continue_count, viewModel.selectedTopics.size))
                } else {
                    continueButton.setText(AppStrings.continue_button_text)
                }
                continueButton.isEnabled = true
                continueButton.setBackgroundTintColor(enabledTintColor)
            }
        }
    }

    protected open fun fetchEditorialTopics(): Observable<List<TopicInfo>> {
        // The request runs on the IO scheduler, and the map to editorial results runs on the main
        // thread.
        return FlipboardManager.instance.flapClient.api.getRecommendedBoards().subscribeOnIo().observeOnMain().map { extractEditorialResults(it) }
    }

    protected open fun completeSelection() {
        // The map values come out in HashMap order, not in the order they were tapped.
        OnboardingManager.saveTopics(viewModel.selectedTopics.values.toList())
        // The experiment flow finishes onboarding straight away, with no login step.
        if (Override768Experiment.shouldUseEnthusiastFlow) {
            OnboardingManager.completeOnboarding(this)
        } else {
            AccountLoginActivity.startForResult(this, navFrom, null, false, true, false, true, false, 24242) { loginResult: LoginResult ->
                if (loginResult.success) {
                    // Passes whether an existing account was used, so persistLoginState records
                    // it.
                    launchMainActivity(loginResult.loggedIntoExistingAccount)
                }
            }
        }
    }

    protected fun persistLoginState(isLoginToExistingAccount: Boolean) {
        OnboardingManager.setLoginState(isLoginToExistingAccount, navFrom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (OnboardingManager.shouldShowOnboarding()) {
            OnboardingManager.showOnboarding(this, navFrom)
        }
        backEnabled = false
        // Both layouts must contain every view id bound by the delegated properties above.
        setContentView(if (Override768Experiment.shouldUseEnthusiastFlow) AppLayouts.activity_topic_picker_experiment else AppLayouts.activity_topic_picker)
        // The adapter is kept in no field. It travels through loadTopics and the retry listener
        // instead.
        val topicPickerAdapter = TopicAdapter()
        val topicsListRecyclerView = findViewById<RecyclerView>(IdRes.topic_picker_list)
        topicsListRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        topicsListRecyclerView.adapter = topicPickerAdapter
        // Runs before any topics exist, so the button starts disabled and asks for three picks.
        updateContinueButton()
        continueButton.setOnClickListener { view -> onContinueClick(view) }
        loginButton.setOnClickListener { view -> onLoginClick(view) }
        LegalInfoHelper.setup(legalInfoTextView, navFrom)
        loadTopics(topicPickerAdapter, false)
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        usageEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.category_selector
        usageEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        usageEvent.submit()
    }

    protected open fun launchMainActivity(isLoginToExistingAccount: Boolean) {
        persistLoginState(isLoginToExistingAccount)
        val intent = LaunchActivity.intentFor(this, navFrom)
        // Clearing the task removes this picker from the back stack of the relaunched app.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Builds the row list from topics and a display state; its rows list drives the item count
         * and view types below.
         */
        private val topicTagRows: TopicTagRows = TopicTagRows(this@TopicPickerActivity, 4)

        fun setTopics(mainListTopics: List<TopicInfo>) {
            topicTagRows.addTopics(mainListTopics)
        }

        /**
         * Each state change reports the whole data set as changed, with no item-level diffs.
         */
        fun clearTopics() {
            topicTagRows.setState(TopicTagRows.DisplayState.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            topicTagRows.setState(TopicTagRows.DisplayState.LOADING)
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            topicTagRows.setState(TopicTagRows.DisplayState.TOPICS_LIST)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return topicTagRows.rows.size
        }

        override fun getItemViewType(position: Int): Int {
            return topicTagRows.rows[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is the loading row; any other type gets a holder with four tag views.
            return if (viewType == 1) LoadingHolder(parent) else TopicRowHolder(4)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopicRowHolder) {
                // Loading holders need no binding. Every other row is cast to TopicListRow.
                holder.bindRow(topicTagRows.rows[position] as TopicListRow)
            }
        }

    }

    private inner class TopicRowHolder(maxTopicsPerRow: Int) : RecyclerView.ViewHolder(TopicTagRowView(this@TopicPickerActivity, maxTopicsPerRow)) {
        private val topicTagViews: List<TopicTagView>

        fun bindRow(topicRow: TopicListRow) {
            val topics = topicRow.topics
            // Holders are recycled, so unused views must be cleared. Example: a row of 2 topics
            // shows views 0 and 1 and hides views 2 and 3.
            for ((index, topicTagView) in topicTagViews.withIndex()) {
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    // A set, so rebinding the same topic while scrolling does not inflate the
                    // shown count.
                    viewModel.shownTopicIds.add(topicInfo.remoteid)
                    topicTagView.tag = topicInfo
                    topicTagView.setTopicText(topicInfo.title)
                    topicTagView.isSelected = viewModel.selectedTopics.containsKey(topicInfo.remoteid)
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.text = null
                    topicTagView.visibility = View.GONE
                }
            }
        }

        init {
            // Runs once per holder, so listeners and touch scaling are attached once per holder
            // rather than on each bind.
            topicTagViews = (itemView as TopicTagRowView).topicTagViews
            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(topicClickListener)
                topicTagView.setTouchScalingEnabled(true)
            }
        }
    }

    /**
     * Inflated without attaching to the parent; the RecyclerView adds it itself.
     */
    private class LoadingHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppLayouts.topic_picker_loading_row, parent, false))

    protected class TopicPickerViewModel : ActivityStateViewModel() {
        /**
         * Keyed by remoteid, so two topics sharing an id count as one pick.
         */
        val selectedTopics = HashMap<String, TopicInfo>()
        val shownTopicIds = HashSet<String>()
    }

    companion object {
        fun start(context: Context) {
            // Starts this base class with the default navFrom and no intent flags.
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}
