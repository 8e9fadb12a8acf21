/*
 * Presents a reader document as a modal bottom sheet. The caller builds it with newInstance, which
 * packs the document, HTML, ids and flags into arguments. onCreate reads them back and resolves
 * the section and item, and onCreateDialog then inflates the layout and wires the toolbar menu and
 * WebView from that state. onStart opens the sheet fully expanded and keeps it there, and each
 * lifecycle callback reports its event on a stream that observers reach through lifecycle().
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import app.ads.NavigationHelper

import app.res.IdRes
import app.res.R

import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section

import lifecycle.LifecycleProvider

import io.reactivex.subjects.BehaviorSubject


import events.StoryItemHolder

/**
 * This bottom sheet shows a reader document in a WebView below a toolbar.
 */
class ReaderBottomSheetFragment : BottomSheetDialogFragment(), LifecycleProvider<StoryItemHolder> {

    /**
     * Each lifecycle callback pushes its event here. lifecycle() exposes this stream to observers.
     */
    private val lifecycleSubject: BehaviorSubject<StoryItemHolder> = BehaviorSubject.create()

    /**
     * Taken from the dialog in onCreateDialog and first used in onStart, which the dialog fragment
     * lifecycle runs later, so the lateinit is set by then.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    private var readerDocument: ReaderDocument? = null

    /**
     * These are filled from arguments in onCreate; the defaults stay when a key is absent.
     */
    private var launchedFromInsideFlipboard = false
    private var partnerId: String? = null

    /**
     * Resolved in onCreate from the section and item ids; when the section or item is not found,
     * an empty FeedItem is used so the menu actions still have an item.
     */
    private lateinit var item: FeedItem
    /**
     * Null when no section matches the id; then setupToolbar skips the item menu and the
     * navigation actions get a null section.
     */
    private var section: Section? = null

    private fun setupBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(view: View) {
        view.findViewById<FLToolbar>(R.id.toolbar).apply {
            configure(true, !launchedFromInsideFlipboard, partnerId)
            section?.run {
                setupMenu(
                    section = this,
                    item = item,
                    hasDetailView = true,
                    allowReplyOnTwitter = false,
                    itemToBeShared = item,
                    navFrom = "detail",
                    loggedOnFlipboard = false
                )
            }
            menu.findItem(R.id.action_save).apply {
                setShowAsAction(2 /* SHOW_AS_ACTION_ALWAYS */)
                isEnabled = true
                setIcon(R.drawable.flip_button_background)
            }
            tintMenuIcons()
            // Each handled entry returns true to consume the click; unknown ids return false so
            // other handling can run.
            addMenuClickListener {
                when (it.itemId) {
                    R.id.action_save -> {
                        // Save only closes the sheet here.
                        dialog?.dismiss()
                        true
                    }
                    R.id.action_author_page -> {
                        dialog?.dismiss()
                        // The title comes from the author link, falling back to the topic link; if
                        // both are null the title passed is null.
                        val authorSectionLink = item.authorSectionLink ?: item.topicSectionLink
                        // Both navigation actions cast the host to FlipboardActivity, so the sheet
                        // must be shown from one.
                        NavigationHelper.openItemSection(
                            activity = activity as FlipboardActivity,
                            itemPayload = null,
                            section = section,
                            item = item,
                            navFrom = "detail",
                            sectionTitle = authorSectionLink?.title
                        )
                        true
                    }
                    R.id.action_source_page -> {
                        dialog?.dismiss()
                        NavigationHelper.openSourcePage(
                            activity = activity as FlipboardActivity,
                            item = item,
                            section = section,
                            navFrom = "detail"
                        )
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun setupWebView(view: View) {
        view.findViewById<WebView>(R.id.reader_view_preview).apply {
            // Dark rendering follows the current night mode and is only set when the WebView
            // reports support for the feature.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(settings, if (context.resources.configuration.isNightModeActive) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF)
            }
            webChromeClient = WebChromeHandler()
            settings.javaScriptEnabled = true
            // The client keeps its own document unless one came in the arguments.
            webViewClient = ReaderWebViewClient(view.context).apply { this@ReaderBottomSheetFragment.readerDocument?.let { readerDocument = it } }
            // Content comes from the HTML string in arguments rather than from a URL; with no
            // string, nothing is loaded.
            arguments?.getString("reader_html")?.let {
                loadDataWithBaseURL(
                    /* baseUrl */ "",
                    /* data */ it,
                    /* mimeType */ "text/html",
                    /* encoding */ "UTF-8",
                    /* historyUrl */ ""
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(StoryItemHolder.START)
        // Opens at full height, and the callback below pulls the sheet back to expanded whenever a
        // drag starts or it settles half-open, so it cannot be dragged down part way.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }
        })
    }

    override fun onStop() {
        // Teardown callbacks emit their event before calling super, while setup callbacks emit
        // after it.
        lifecycleSubject.onNext(StoryItemHolder.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(StoryItemHolder.CREATE_VIEW)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The superclass builds a BottomSheetDialog, so the cast holds and gives access to its
            // behavior.
            val dialog = this as BottomSheetDialog
            // Set the layout.
            @SuppressLint("InflateParams")
            val view = View.inflate(this@ReaderBottomSheetFragment.context, R.layout.reader_bottom_sheet, null)
            dialog.setContentView(view)

            // Setup the bottom sheet behavior.
            setupBehavior(dialog)

            // Setup the toolbar.
            setupToolbar(view)

            // Setup the WebView.
            setupWebView(view)

            // Handle back key presses.
            dialog.setOnKeyListener { _, keyCode, event ->
                return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    activity?.run { finish() }
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * hide() exposes the subject as a plain Observable so observers cannot push events; as a
     * BehaviorSubject it hands each new observer the latest event first.
     */
    override fun lifecycle() = lifecycleSubject.hide()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(StoryItemHolder.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(StoryItemHolder.CREATE)
        arguments?.run {
            // These keys must match the ones written by newInstance.
            launchedFromInsideFlipboard = getBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
            partnerId = getString("argument_partner_id", partnerId)
            readerDocument = getParcelable("reader_document") as ReaderDocument?
            section = FlipboardManager.instance.user.getSectionById(getString("argument_section_id") ?: "")
            item = section?.findItemById(getString("argument_item_id")) ?: FeedItem()
        }
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(StoryItemHolder.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(StoryItemHolder.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(StoryItemHolder.DETACH)
        super.onDetach()
    }

    companion object {

        @JvmStatic
        fun newInstance(readerDocument: ReaderDocument, readerHtmlFile: String, itemId: String, sectionId: String, launchedFromInsideFlipboard: Boolean, partnerId: String?) = ReaderBottomSheetFragment().apply {
            Bundle().apply {
                putParcelable("reader_document", readerDocument)
                putString("reader_html", readerHtmlFile)
                putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
                putString("argument_partner_id", partnerId)
                putString("argument_item_id", itemId)
                putString("argument_section_id", sectionId)
            }.also { arguments = it }
        }
    }
}
