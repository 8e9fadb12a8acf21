package flipboard.jira

import com.jakewharton.rxbinding2.widget.RxTextView
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

import app.ads.ImageManager
import app.ads.ViewContextUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.io.FavoritesRepository
import flipboard.io.RequestLogs
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section

import java.util.concurrent.TimeUnit
import io.reactivex.Observable

import json.JsonUtils

import experiments.ExperimentLogger

import observers.ErrorHandler

import app.res.R

import app.ads.FlipLogger
import util.AppBundleUtils
import util.bindTo
import util.observeOnMain

/**
 * Form screen for filing an issue-tracker ticket. The user picks a reporter through a debounced
 * user search, an area and an issue type, then enters a summary and description. Send checks the
 * form, builds the issue, creates it and uploads diagnostic attachments against the returned key.
 */
class ReportIssueActivity : FlipboardActivity() {
    private val reporterTextInputLayout: TextInputLayout by bindView(R.id.report_issue_reporter_layout)
    private val reporterAutoCompleteTextView: AutoCompleteTextView by bindView(R.id.report_issue_reporter_input)
    private val reporterChipGroup: ViewGroup by bindView(R.id.report_issue_reporter_chips)
    private val areaTextInputLayout: TextInputLayout by bindView(R.id.report_issue_area_layout)
    private val areaAutoCompleteTextView: AutoCompleteTextView by bindView(R.id.report_issue_area_input)
    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by bindView(R.id.report_issue_type_input)
    private val summaryTextInputLayout: TextInputLayout by bindView(R.id.report_issue_summary_layout)
    private val summaryTextView: TextView by bindView(R.id.report_issue_summary)
    private val descriptionTextInputLayout: TextInputLayout by bindView(R.id.report_issue_description_layout)
    private val descriptionTextView: TextView by bindView(R.id.report_issue_description)
    private val screenshotImageView: ImageView by bindView(R.id.report_issue_screenshot)
    private val backButton: View by bindView(R.id.report_issue_back)
    private val sendButton: View by bindView(R.id.report_issue_send)
    private val requiredMessage: String by bindString(R.string.required)

    /**
     * Looked up in onCreate from the section id extra. It stays null when launch was given no
     * section or the lookup finds none; the Partner ID and Feed ID lines and the section
     * attachment are then left out.
     */
    private var section: Section? = null
    /**
     * Null until a reporter chip is chosen or restored from preferences, and reset to null when
     * the chip's close icon is tapped; validateForm requires it.
     */
    private var reporter: User? = null
    /**
     * Set only by a click in the area dropdown; it decides the project, the optional component,
     * the label and which issue types are offered.
     */
    private var area: ReportArea? = null
    private var screenshotUri: Uri? = null
    /**
     * Starts as BUG and always holds a value, so validateForm never checks it; updateIssueTypes
     * forces it back to BUG when the chosen area does not allow it.
     */
    private var issueType: IssueType = IssueType.BUG

    /**
     * Call only after validateForm has passed: checkNotNull throws IllegalStateException if the
     * reporter or area is still null.
     */
    private fun buildIssue(): Issue {
        val user = checkNotNull(this.reporter)
        val selectedArea = checkNotNull(this.area)
        // Only the CLIENT area gets a label, "briefing" or "core" depending on the app; every
        // other area sends null labels, and an area without a componentId sends null components.
        val fields = IssueFields(
            project = Field(selectedArea.projectId),
            components = selectedArea.componentId?.let { listOf(Field(it)) },
            labels = when (selectedArea) {
                ReportArea.CLIENT -> listOf(if (FlipboardManager.instance.isBriefingApp()) "briefing" else "core")
                else -> null
            },
            issuetype = Field(issueType.id),
            reporter = Field(user.accountId),
            summary = summaryTextView.text.toString(),
            description = listOfNotNull(
                "${descriptionTextView.text}\n\n",
                "[UID]: ${FlipboardManager.instance.user.uid}",
                "[Device Type]: Android,${if (FlipboardManager.instance.isTablet) "tablet" else "phone"},${FlipboardManager.instance.deviceVariant()}",
                "[OS Version]: ${FlipboardManager.instance.osVersion()}",
                "[App Version]: ${FlipboardManager.instance.appVersionName}",
                "[Device Details]: ${FlipboardManager.instance.deviceManufacturer()},${FlipboardManager.instance.deviceModel()}",
                "[Locale]: ${resources.configuration.locales[0].toLanguageTag()}",
                intent.getStringExtra("extra_source_url")?.let { "[Source URL]: $it" },
                intent.getStringExtra("extra_aml_url")?.let { "[AML URL]: $it" },
                section?.meta?.partnerId?.let { "[Partner ID]: $it" },
                section?.remoteId?.let { "[Feed ID]: $it" }
            ).joinToString(separator = "\n")
        )
        return Issue(fields = fields)
    }

    /**
     * initial is true only when restoring the saved reporter in onCreate, so that reporter is not
     * written back to preferences; a user pick saves it as JSON and it is restored on the next
     * launch.
     */
    private fun selectReporter(user: User, initial: Boolean = false) {
        reporter = user
        if (!initial) {
            FlipboardPrefs.getPreferences().edit()
                .putString("pref_key_previous_selected_reporter", JsonUtils.toJson(user))
                .apply()
        }
        reporterTextInputLayout.error = null
        AppBundleUtils.hideKeyboard(this)
        // The blank " " text makes the search stream in onCreate emit an empty list without a
        // network call, which clears the adapter and hides the dropdown. Turning focus off keeps
        // the user from typing next to the chip.
        reporterAutoCompleteTextView.isFocusable = false
        reporterAutoCompleteTextView.setText(" ")
        val chip = Chip(this)
        // The avatar is keyed by the "48x48" entry; a missing or blank URL falls back to the
        // placeholder drawable. Otherwise the bitmap is fetched at 48×48 and set on the chip on
        // the main thread.
        val avatarUrl: String? = user.avatarUrls["48x48"]
        if (avatarUrl.isNullOrBlank()) {
            chip.chipIcon = ContextCompat.getDrawable(this, R.drawable.avatar_placeholder)
        } else {
            ImageManager.createRequestBuilder(this@ReportIssueActivity).setUrl(avatarUrl).getBitmap(48, 48).observeOnMain()
                .doOnNext { bitmap ->
                    chip.chipIcon = BitmapDrawable(chip.resources, bitmap)
                }
                .bindTo(chip)
                .subscribe(ErrorHandler())
        }
        chip.text = user.displayName
        chip.isCloseIconVisible = true
        // Closing the chip undoes selectReporter: it clears the field and the saved preference,
        // makes the input focusable in touch mode again and empties the text so a new search can
        // start.
        chip.setOnCloseIconClickListener {
            reporter = null
            FlipboardPrefs.getPreferences().edit()
                .remove("pref_key_previous_selected_reporter")
                .apply()
            reporterChipGroup.removeView(chip)
            reporterAutoCompleteTextView.isFocusableInTouchMode = true
            reporterAutoCompleteTextView.setText(null)
        }
        // Clearing the group first keeps at most one reporter chip, even when selectReporter runs
        // again without the old chip being closed.
        reporterChipGroup.removeAllViews()
        reporterChipGroup.addView(chip)
    }

    /**
     * Every check runs, with no early return, so all missing fields show their "required" error at
     * once. The errors are cleared elsewhere: the reporter's in selectReporter, the area's on a
     * dropdown click, and summary and description by their text watchers.
     */
    private fun validateForm(): Boolean {
        var ready = true
        if (reporter == null) {
            reporterTextInputLayout.error = requiredMessage
            ready = false
        }
        if (area == null) {
            areaTextInputLayout.error = requiredMessage
            ready = false
        }
        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = requiredMessage
            ready = false
        }
        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = requiredMessage
            ready = false
        }
        return ready
    }

    /**
     * Two network steps in sequence: createIssue runs on the io scheduler, then flatMapCompletable
     * uploads the attachments using the key from the response. The key is also stored in issueKey,
     * because the success dialog only sees completion and no value.
     */
    private fun submitIssue(issue: Issue) {
        var issueKey: String? = null
        FlipboardManager.instance.flapClient.jira().createIssue(issue)
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { it: IssueResponse ->
                issueKey = it.key
                // take keeps at most the first 200 entries of the recent request log. The
                // ad-request attachment is filtered from this same capped list, so it can never
                // hold more entries than the full request log.
                val logs = RequestLogs.recentRequests().take(200)
                FlipboardManager.instance.flapClient.jira().uploadAttachments(
                    issueKey = it.key,
                    feedItems = JsonUtils.toJson(FlipboardManager.instance.user.sections.flatMap { it.items })?.toRequestBody(),
                    sectionData = section?.let {
                        // Section state is sent only when a section was resolved in onCreate;
                        // otherwise sectionData is null.
                        JsonUtils.toJson(mapOf(
                            "inUserToc" to it.isFollowing,
                            "loading" to it.isUpdating,
                            "EOF" to it.isEof(),
                            "actionRefresh" to it.isRefreshRequired,
                            "toc_data" to it.tocSection,
                            "meta" to it.meta,
                            "sidebar" to it.sidebarGroups,
                            "items" to it.items
                        ))?.toRequestBody()
                    },
                    itemsOnPage = intent.getStringExtra("extra_items_on_page")?.toRequestBody(),
                    tocData = FlipboardManager.instance.user.userState?.let { JsonUtils.toJson(it) }?.toRequestBody(),
                    sharedData = JsonUtils.toJson(FlipboardPrefs.getPreferences().all)?.toRequestBody(),
                    appConfig = JsonUtils.toJson(FlipboardPrefs.getPreferences().all)?.toRequestBody(),
                    extensions = JsonUtils.toJson(FavoritesRepository.getUserDataMap())?.toRequestBody(),
                    requestLog = JsonUtils.toJson(logs)?.toRequestBody(),
                    adRequests = JsonUtils.toJson(logs.filter { RequestLogEntry.isAdApiRequest(it.url) })?.toRequestBody(),
                    screenshot = screenshotUri?.path?.let { File(it) }?.asRequestBody("image/*".toMediaType()),
                    flipLog = ExperimentLogger.contents().toRequestBody("text/plain".toMediaType()),
                    netrics = JsonUtils.toJson(FlipboardManager.instance.networkManager.let {
                        // The network manager's state is packed into a flat map of named flags and
                        // serialized as one JSON attachment.
                        mapOf(
                            "connected" to it.isConnected(),
                            "wifi" to it.isWifi(),
                            "paused" to it.isPaused(),
                            "network_type" to it.networkType(),
                            "is_metered" to it.isMetered(),
                            "reduce_data_use_setting" to it.reduceDataUseSetting(),
                            "available" to it.isAvailable()
                        )
                    })?.toRequestBody(),
                    appConfigPreSerializedJsonObject = JsonUtils.toJson(AppConfig.getConfig())?.toRequestBody(),
                    logs = FlipLogger.readLogcatDump()?.toRequestBody()
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { createProgressDialogBuilder().setMessageRes(R.string.report_issue_sending).setBlocking(true).setCancelable(false).show() }
            .doOnComplete {
                // The issue key from createIssue is appended to the tracker's browse path to form
                // the link used by both dialog items.
                val jiraUrl = "https://flipboard.atlassian.net/browse/$issueKey"
                // setItems takes a null listener, so the item clicks are wired on the shown
                // dialog's listView instead, and tapping an item does not dismiss the dialog.
                // Dismissing it with Done closes the activity.
                MaterialAlertDialogBuilder(this).setTitle("Success! Issue filed as $issueKey")
                    .setItems(arrayOf("Copy link", "View Jira"), null)
                    .setPositiveButton(R.string.done, null)
                    .setOnDismissListener {
                        finish()
                    }
                    .setCancelable(false)
                    .show()
                    .listView
                    .setOnItemClickListener { _, _, position, _ ->
                        when (position) {
                            0 -> {
                                AppBundleUtils.copyToClipboard(this, jiraUrl)
                                dialogHelper.showMessage("Jira link copied to clipboard!")
                            }
                            1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jiraUrl)))
                        }
                    }
            }
            .doOnError {
                MaterialAlertDialogBuilder(this).setTitle(R.string.report_issue_send_failed)
                    .setPositiveButton(R.string.report_issue_ok, null)
                    .setCancelable(false)
                    .show()
            }
            .doFinally { dismissProgressDialog() }
            .subscribe({}, { FlipLogger.MAIN.errorThrowable(it) })
    }

    /**
     * Called once in onCreate while area is still null, which gives BUG and TASK, and again after
     * every area pick. If FEATURE was chosen and the new area does not offer it, the type falls
     * back to BUG.
     */
    private fun updateIssueTypes() {
        // Project 13570 also accepts feature requests
        val types = if (area?.projectId == "13570") {
            listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
        } else {
            listOf(IssueType.BUG, IssueType.TASK)
        }
        if (!types.contains(issueType)) {
            issueType = IssueType.BUG
        }
        // The click listener captures the types list built in this call, so positions map to the
        // same list the adapter shows; the adapter and listener are replaced on every call.
        issueTypeAutoCompleteTextView.apply {
            setText(issueType.displayName)
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, types.map { it.displayName }))
            setOnItemClickListener { _, _, position, _ ->
                issueType = types[position]
            }
        }
    }

    /**
     * Does not call super: leaving the screen by back or the toolbar back button always goes
     * through this discard confirmation.
     */
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this).setTitle(R.string.report_issue_discard_title)
            .setMessage(R.string.report_issue_discard_message)
            .setPositiveButton(R.string.report_issue_discard) { _, _ -> finish() }
            .setNegativeButton(R.string.report_issue_keep_editing, null)
            .setCancelable(false)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backEnabled = false
        section = FlipboardManager.instance.user.findSection(intent.getStringExtra("extra_current_section_id"))
        setContentView(R.layout.activity_report_issue)
        backButton.setOnClickListener { onBackPressed() }
        // Typing is debounced by 500 ms before searching. Blank text maps straight to an empty
        // list without a request, and search errors become an empty list, so one failed request
        // does not end the stream. The subscription is tied to the activity lifecycle.
        ViewContextUtils.bindToLifecycle((
            RxTextView.textChanges(reporterAutoCompleteTextView)
                .debounce(500L, TimeUnit.MILLISECONDS)
                .flatMap {
                    if (it.isBlank()) {
                        Observable.just(emptyList<User>())
                    } else {
                        FlipboardManager.instance.flapClient.jira().searchUsers(it.toString()).onErrorReturn { emptyList() }
                    }
                }
        ).observeOnMain()
            .doOnNext { users ->
                reporterAutoCompleteTextView.apply {
                    // An empty result removes the adapter and the dropdown icon. A non-empty
                    // result installs a new adapter and a click listener bound to this exact users
                    // list, then opens the dropdown.
                    if (users.isEmpty()) {
                        setAdapter(null)
                        reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
                    } else {
                        setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, users.map { it.displayName }))
                        setOnItemClickListener { _, _, position, _ -> selectReporter(users[position]) }
                        showDropDown()
                        reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                    }
                }
            }
            , this)
            .subscribe(ErrorHandler())
        // Restores the last chosen reporter from preferences. This runs after the search stream is
        // set up, so the " " written by selectReporter goes through that stream like any other
        // text.
        JsonUtils.fromJson(FlipboardPrefs.getPreferences().getString("pref_key_previous_selected_reporter", null), User::class.java)?.let {
            selectReporter(it, true)
        }
        areaAutoCompleteTextView.apply {
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, ReportArea.values().map { it.displayName }))
            setOnItemClickListener { _, _, position, _ ->
                areaTextInputLayout.error = null
                // The position indexes ReportArea.values(), which matches the adapter because both
                // come from the same values() order.
                area = ReportArea.values()[position]
                updateIssueTypes()
            }
            // An input type of 0 stops keyboard entry, so the field acts only as a dropdown
            // picker; the focus listener also hides any keyboard already showing.
            inputType = 0
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    AppBundleUtils.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        issueTypeAutoCompleteTextView.apply {
            inputType = 0
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    AppBundleUtils.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        updateIssueTypes()
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                summaryTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                descriptionTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The screenshot URI comes only from the launch extras; its path is later read as a file
        // for the screenshot attachment.
        intent.getParcelableExtra<Uri>("extra_screenshot_uri")?.let {
            screenshotUri = it
            screenshotImageView.setImageURI(it)
        }
        // Nothing is built or sent unless every required field passes, which keeps buildIssue's
        // checkNotNull calls from failing.
        sendButton.setOnClickListener {
            if (validateForm()) {
                submitIssue(buildIssue())
            }
        }
    }

    companion object {
        @JvmStatic
        fun launch(
            context: Context,
            section: Section?,
            feedsOnPage: List<FeedItem>?,
            amlUrl: String?,
            screenshotUri: Uri?
        ) {
            // Page items are serialized as a single JSON object when exactly one item is given and
            // as a JSON array otherwise; the source URL extra is set only in the single-item case,
            // so with several items it stays null.
            val intent = Intent(context, ReportIssueActivity::class.java)
                .putExtra(
                    "extra_current_section_id",
                    section?.remoteId
                )
                .putExtra(
                    "extra_items_on_page",
                    feedsOnPage?.let {
                        if (it.size == 1) JsonUtils.toJson(it[0]) else JsonUtils.toJson(it)
                    }
                )
                .putExtra(
                    "extra_source_url",
                    feedsOnPage?.takeIf { it.size == 1 }?.get(0)?.sourceURL
                )
                .putExtra("extra_aml_url", amlUrl)
                .putExtra("extra_screenshot_uri", screenshotUri)
            // Only a RuntimeException caused by TransactionTooLargeException is retried; any other
            // failure is rethrown. The second attempt is not guarded, so it can still throw.
            try {
                context.startActivity(intent)
            } catch (e: RuntimeException) {
                if (e.cause !is TransactionTooLargeException) throw e
                // Retry without the item payload when the intent is too large
                intent.removeExtra("extra_items_on_page")
                context.startActivity(intent)
            }
        }
    }

    fun onSectionItemsAvailable(section: Section?, items: List<FeedItem>?) {}

    override fun getScreenName(): String = "report_issue"
}
