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

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import ext.applySchedulers
import ext.applySingleSchedulers
import ext.copyToClipboard
import ext.getDrawableCompat
import ext.hideKeyboard
import ext.localeTag
import ext.toItemJson
import ext.wrappedRequestBody

import files.UriUtils

import flipboard.activities.FlipboardActivity
import flipboard.gui.Bindings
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
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs

import java.util.concurrent.TimeUnit

import json.JsonParser
import json.JsonUtils

import logging.ExperimentLogger

import observers.ErrorHandler
import observers.ErrorLogger

import app.res.R

import util.DialogBuilders
import app.ads.FlipLogger
import util.bindTo
import util.bindToLifecycle
import util.with

class ReportIssueActivity : FlipboardActivity() {
    private val reporterTextInputLayout: TextInputLayout by Bindings.bindView(this, R.id.report_issue_reporter_layout)
    private val reporterAutoCompleteTextView: AutoCompleteTextView by Bindings.bindView(this, R.id.report_issue_reporter_input)
    private val reporterChipGroup: ViewGroup by Bindings.bindView(this, R.id.report_issue_reporter_chips)
    private val areaTextInputLayout: TextInputLayout by Bindings.bindView(this, R.id.report_issue_area_layout)
    private val areaAutoCompleteTextView: AutoCompleteTextView by Bindings.bindView(this, R.id.report_issue_area_input)
    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by Bindings.bindView(this, R.id.report_issue_type_input)
    private val summaryTextInputLayout: TextInputLayout by Bindings.bindView(this, R.id.report_issue_summary_layout)
    private val summaryTextView: TextView by Bindings.bindView(this, R.id.report_issue_summary)
    private val descriptionTextInputLayout: TextInputLayout by Bindings.bindView(this, R.id.report_issue_description_layout)
    private val descriptionTextView: TextView by Bindings.bindView(this, R.id.report_issue_description)
    private val screenshotImageView: ImageView by Bindings.bindView(this, R.id.report_issue_screenshot)
    private val backButton: View by Bindings.bindView(this, R.id.report_issue_back)
    private val sendButton: View by Bindings.bindView(this, R.id.report_issue_send)
    private val requiredMessage: String by Bindings.bindString(this, R.string.required)

    private var section: Section? = null
    private var reporter: User? = null
    private var area: ReportArea? = null
    private var screenshotUri: Uri? = null
    private var issueType: IssueType = IssueType.BUG

    private fun buildIssue(): Issue {
        // Both checks throw if called before a reporter and an area are chosen, so this must only
        // run after validateForm() has returned true.
        val user = checkNotNull(this.reporter)
        val selectedArea = checkNotNull(this.area)
        val fields = IssueFields(
            project = Field(selectedArea.projectId),
            components = selectedArea.componentId?.let { listOf(Field(it)) },
            labels = when (selectedArea) {
                // Only client-area issues get a label, telling the briefing app apart from the
                // core app; other areas send no labels.
                ReportArea.CLIENT -> listOf(if (FlipboardManager.instance.isBriefingApp()) "briefing" else "core")
                else -> null
            },
            issuetype = Field(issueType.id),
            reporter = Field(user.accountId),
            summary = summaryTextView.text.toString(),
            description = listOfNotNull(
                "${descriptionTextView.text}\n\n",
                "[UID]: ${FlipboardManager.instance.currentUser().uid}",
                "[Device Type]: Android,${if (FlipboardManager.instance.isTablet()) "tablet" else "phone"},${FlipboardManager.instance.deviceVariant()}",
                "[OS Version]: ${FlipboardManager.instance.osVersion()}",
                "[App Version]: ${FlipboardManager.instance.appVersion()}",
                "[Device Details]: ${FlipboardManager.instance.deviceManufacturer()},${FlipboardManager.instance.deviceModel()}",
                "[Locale]: ${localeTag(resources.configuration)}",
                intent.getStringExtra("extra_source_url")?.let { "[Source URL]: $it" },
                intent.getStringExtra("extra_aml_url")?.let { "[AML URL]: $it" },
                section?.partnerId()?.let { "[Partner ID]: $it" },
                section?.sectionId()?.let { "[Feed ID]: $it" }
            ).joinToString(separator = "\n")
        )
        return Issue(fields = fields)
    }

    private fun selectReporter(user: User, initial: Boolean = false) {
        reporter = user
        // The initial call restores the reporter from preferences, so writing it back would be
        // redundant; only user picks are saved.
        if (!initial) {
            globalSharedPrefs.edit()
                .putString("pref_key_previous_selected_reporter", user.toString())
                .apply()
        }
        reporterTextInputLayout.error = null
        hideKeyboard(this)
        reporterAutoCompleteTextView.isFocusable = false
        // A single space, not empty text, keeps the field non-blank while the chip shows the
        // chosen reporter; that also makes the debounced search below map the text to the live
        // lookup rather than an empty list.
        reporterAutoCompleteTextView.setText(" ")
        val chip = Chip(this)
        val avatarUrl: String? = user.avatarUrls["48x48"]
        if (avatarUrl.isNullOrBlank()) {
            chip.chipIcon = getDrawableCompat(this, R.drawable.avatar_placeholder)
        } else {
            applySchedulers(with(this@ReportIssueActivity).load(avatarUrl).asBitmap().fetch(48, 48))
                .F { bitmap ->
                    chip.chipIcon = BitmapDrawable(chip.resources, bitmap)
                }
                .bindTo(chip)
                .a(ErrorHandler())
        }
        chip.text = user.displayName
        chip.isCloseIconVisible = true
        // Removing the chip clears the stored reporter as well, so it is not restored on the next
        // launch.
        chip.setOnCloseIconClickListener {
            reporter = null
            globalSharedPrefs.edit()
                .remove("pref_key_previous_selected_reporter")
                .apply()
            reporterChipGroup.removeView(chip)
            // Focus was turned off when the reporter was chosen; re-enabling it lets the user type
            // a new search.
            reporterAutoCompleteTextView.isFocusableInTouchMode = true
            reporterAutoCompleteTextView.setText(null)
        }
        // The chip group holds at most one reporter chip, so any earlier chip is cleared before
        // the new one is added.
        reporterChipGroup.removeAllViews()
        reporterChipGroup.addView(chip)
    }

    private fun validateForm(): Boolean {
        // Every field is checked rather than stopping at the first failure, so all missing-field
        // errors show at once.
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

    private fun submitIssue(issue: Issue) {
        // The issue key is captured here so the success dialog, which runs after the upload chain,
        // can build the browse link; it stays null if creation fails.
        var issueKey: String? = null
        FlipboardManager.instance.apiClients().jira().createIssue(issue)
            .applySingleSchedulers()
            .T { it: IssueResponse ->
                issueKey = it.key
                // Only the 200 most recent request log entries are attached, and the ad-request
                // attachment is filtered from this same capped list, so it never holds more than
                // 200 entries either.
                val logs = RequestLogs.recentRequests().take(200)
                FlipboardManager.instance.apiClients().jira().uploadAttachments(
                    issueKey = it.key,
                    feedItems = JsonUtils.toJson(FlipboardManager.instance.feedItems())?.wrappedRequestBody(),
                    sectionData = section?.let {
                        JsonUtils.toJson(mapOf(
                            "inUserToc" to it.isInUserToc(),
                            "loading" to it.isLoading(),
                            "EOF" to it.isEof(),
                            "actionRefresh" to it.actionRefresh(),
                            "toc_data" to it.tocData(),
                            "meta" to it.meta(),
                            "sidebar" to it.sidebar(),
                            "items" to it.items()
                        ))?.wrappedRequestBody()
                    },
                    itemsOnPage = intent.getStringExtra("extra_items_on_page")?.wrappedRequestBody(),
                    tocData = FlipboardManager.instance.currentUser().userState()?.let { JsonUtils.toJson(it) }?.wrappedRequestBody(),
                    sharedData = JsonUtils.toJson(globalSharedPrefs.all)?.wrappedRequestBody(),
                    appConfig = JsonUtils.toJson(globalUserSharedPrefs.all)?.wrappedRequestBody(),
                    extensions = JsonUtils.toJson(FavoritesRepository.getUserDataMap())?.wrappedRequestBody(),
                    requestLog = JsonUtils.toJson(logs)?.wrappedRequestBody(),
                    adRequests = JsonUtils.toJson(logs.filter { RequestLogEntry.isAdApiRequest(it.url) })?.wrappedRequestBody(),
                    screenshot = screenshotUri?.let { UriUtils.toFile(it) }?.asRequestBody(MediaType.b("image/*")),
                    flipLog = RequestBody.e(ExperimentLogger.contents(), MediaType.b("text/plain")),
                    netrics = JsonUtils.toJson(FlipboardManager.instance.networkManager().let {
                        mapOf(
                            "connected" to it.isConnected(),
                            "wifi" to it.isWifi(),
                            "paused" to it.isPaused(),
                            "network_type" to it.networkType(),
                            "is_metered" to it.isMetered(),
                            "reduce_data_use_setting" to it.reduceDataUseSetting(),
                            "available" to it.isAvailable()
                        )
                    })?.wrappedRequestBody(),
                    appConfigPreSerializedJsonObject = JsonUtils.toJson(AppConfig.snapshot())?.wrappedRequestBody(),
                    logs = FlipLogger.getInternal()?.wrappedRequestBody()
                )
            }
            .i(qk.b_2.c())
            .g { createProgressDialogBuilder().message(R.string.report_issue_sending).indeterminate(true).cancelable(false).show() }
            .d {
                val jiraUrl = "https://flipboard.atlassian.net/browse/$issueKey"
                DialogBuilders.withTitleText(s7.b_2(this), "Success! Issue filed as $issueKey")
                    .B(arrayOf("Copy link", "View Jira"), null)
                    .setPositiveButton(R.string.done, null)
                    .K {
                        // The activity closes only when the success dialog is dismissed, so the
                        // user can copy or open the link first.
                        finish()
                    }
                    .b(false)
                    .t()
                    .f()
                    .setOnItemClickListener { _, _, position, _ ->
                        when (position) {
                            // Item positions follow the order of the array passed above: 0 is
                            // "Copy link", 1 is "View Jira".
                            0 -> {
                                copyToClipboard(this, jiraUrl)
                                dialogHelper.showMessage("Jira link copied to clipboard!")
                            }
                            1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jiraUrl)))
                        }
                    }
            }
            .e {
                DialogBuilders.withTitle(s7.b_2(this), R.string.report_issue_send_failed)
                    .setPositiveButton(R.string.report_issue_ok, null)
                    .b(false)
                    .t()
            }
            .c { dismissProgressDialog() }
            .a(ErrorLogger())
    }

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
        issueTypeAutoCompleteTextView.apply {
            // The shown text is reset along with the adapter, so the field always matches the type
            // that will be sent.
            setText(issueType.displayName)
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, types.map { it.displayName }))
            setOnItemClickListener { _, _, position, _ ->
                issueType = types[position]
            }
        }
    }

    override fun onBackPressed() {
        DialogBuilders.withTitle(s7.b_2(this), R.string.report_issue_discard_title)
            .f(R.string.report_issue_discard_message)
            .setPositiveButton(R.string.report_issue_discard) { _, _ -> finish() }
            .setNegativeButton(R.string.report_issue_keep_editing, null)
            .b(false)
            .t()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back handling goes through onBackPressed, which asks before discarding the draft.
        backEnabled = false
        section = FlipboardManager.instance.currentUser().findSection(intent.getStringExtra("extra_current_section_id"))
        setContentView(R.layout.activity_report_issue)
        backButton.setOnClickListener { onBackPressed() }
        applySchedulers(
            RxTextView.textChanges(reporterAutoCompleteTextView)
                .o(500L, TimeUnit.MILLISECONDS)
                .P {
                    // Blank queries map to an empty list, which clears the suggestions, instead of
                    // calling the search.
                    if (it.isBlank()) {
                        rk.m_2.e0(emptyList<User>())
                    } else {
                        // Search failures become an empty list, so one failed lookup does not end
                        // the stream of later searches.
                        FlipboardManager.instance.apiClients().jira().searchUsers(it.toString()).l0 { emptyList() }
                    }
                }
        )
            .F { users ->
                reporterAutoCompleteTextView.apply {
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
            .bindToLifecycle(this)
            .a(ErrorHandler())
        // A reporter saved by an earlier report is restored at start, with no need to search
        // again.
        JsonParser.fromJson(globalSharedPrefs.getString("pref_key_previous_selected_reporter", null), User::class.java)?.let {
            selectReporter(it, true)
        }
        areaAutoCompleteTextView.apply {
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, ReportArea.values().map { it.displayName }))
            setOnItemClickListener { _, _, position, _ ->
                areaTextInputLayout.error = null
                // Positions match because the adapter is built from ReportArea.values() in the
                // same order.
                area = ReportArea.values()[position]
                updateIssueTypes()
            }
            // An input type of 0 stops text entry, so these fields can only be filled by picking
            // from the dropdown.
            inputType = 0
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        issueTypeAutoCompleteTextView.apply {
            inputType = 0
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        // Called once at start so the type field is filled before any area is picked; with no
        // area, only bug and task are offered.
        updateIssueTypes()
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The error clears as soon as the user edits the field, rather than waiting for
                // the next send.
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
        intent.getParcelableExtra<Uri>("extra_screenshot_uri")?.let {
            screenshotUri = it
            screenshotImageView.setImageURI(it)
        }
        sendButton.setOnClickListener {
            // Nothing is built or sent unless every required field is present.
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
            val intent = Intent(context, ReportIssueActivity::class.java)
                .putExtra(
                    "extra_current_section_id",
                    section?.sectionId()
                )
                .putExtra(
                    "extra_items_on_page",
                    feedsOnPage?.let {
                        // A single item is sent in its item-JSON form, while several items are
                        // serialized as a JSON list, so the attachment's shape depends on how many
                        // items were on the page.
                        if (it.size == 1) it[0].toItemJson() else JsonUtils.toJson(it)
                    }
                )
                .putExtra(
                    "extra_source_url",
                    feedsOnPage?.takeIf { it.size == 1 }?.get(0)?.sourceURL
                )
                .putExtra("extra_aml_url", amlUrl)
                .putExtra("extra_screenshot_uri", screenshotUri)
            try {
                context.startActivity(intent)
            } catch (e: TransactionTooLargeException) {
                // Retry without the item payload when the intent is too large
                intent.removeExtra("extra_items_on_page")
                context.startActivity(intent)
            }
        }
    }

    override fun onSectionItemsAvailable(section: Section?, items: List<FeedItem>?) {}

    override val screenName: String
        get() = "report_issue"
}
