package flipboard.activities

import app.account.TopicPageTwo
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import app.ads.DebugLog
import app.ads.FlipLogger
import app.ads.AuthResult
import flipboard.gui.MagazineMentionPanel
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import com.flipboard.bottomsheet.OnSheetDismissedListener
import okio.buffer
import okio.sink
import okio.source
import app.res.AppStrings
import usage.AdUsageTracker
import util.AppBundleUtils
import util.FileUtil

/**
 * Activity to handle when another app shares text or images.
 */
class ShareActivity : FlipboardActivity() {

    /**
     * Show the share sheet and set up the necessary listeners to run actions when the user completes the share.
     *
     * @param source Section the user was viewing when the share was initiated.
     * @param item   FeedItem to be shared.
     */
    private fun showShareSheet(source: Section?, item: FeedItem, referringURL: String?) {
        // A share needs a source URL. Without one, only a message is shown.
        if (item.sourceURL != null) {
            val flipUI = MagazineMentionPanel(
                this,
                source,
                item,
                null,
                referringURL,
                MagazineMentionPanel.DoneCallback { showSheet(this) },
                false
            )
            flipUI.setDismissListener(MagazineMentionPanel.MentionDismissListener { collapseSheet(this) })
            bottomSheet.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state != BottomSheetLayout.State.EXPANDED) {
                        AppBundleUtils.hideKeyboard(this@ShareActivity)
                    }
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        bottomSheet.removeOnSheetStateChangeListener(this)
                    }
                }
            })
            // The panel is presented on a later pass through the view's message queue rather than
            // straight away.
            bottomSheet.post { presentSheet(this, flipUI) }
        } else {
            dialogHelper.showMessage(getString(AppStrings.need_public_profile))
        }
    }

    /**
     * Build a FeedItem from the shared data and show the share sheet for it.
     *
     * @param sourceSection That the user was viewing when the share was initiated.
     * @param text          Path or URI of the shared image.
     * @param url           URL that was shared.
     * @param referringURL  referringURL from  custom tab.
     */
    private fun buildAndShare(sourceSection: Section?, text: String?, url: String?, referringURL: String?, sourceNavFrom: String?) {
        val item = FeedItem()
        if (url != null) {
            // When a link is present it is shared, and the image path is ignored.
            item.sourceURL = url
            item.referUrl = referringURL
        } else {
            // With no link, the text argument holds the image path, and the item is marked as an
            // image.
            item.sourceURL = text
            item.type = "image"
        }
        showShareSheet(sourceSection, item, sourceNavFrom)
    }

    override fun getScreenName(): String? {
        return "share"
    }

    private fun isInPrivateDataDir(path: String): Boolean {
        return try {
            val dataDir = File(applicationInfo.dataDir).canonicalPath
            val canonical = File(path).canonicalPath
            // The separator is appended so that a sibling folder with the same prefix (for example
            // "/data/app2" next to "/data/app") is not treated as inside the data folder.
            canonical == dataDir || canonical.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            // A path that cannot be resolved to a canonical form counts as inside the data folder,
            // so the share is refused rather than risk exposing private files.
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The super call may already have decided to finish this activity. In that case nothing is
        // set up.
        if (isFinishing) {
            return
        }
        // Without extras there is nothing to share, so the activity stays open with no content.
        val extras = intent.extras ?: return
        setBottomSheetEnabled(true)
        // An empty view is used as content so that only the bottom sheet is visible.
        setContentView(View(this))
        bottomSheet.setBackgroundColor(0)
        bottomSheet.setDefaultViewTransformer(null)
        var sourceSection: Section? = null
        if (extras.containsKey("extra_section_id")) {
            sourceSection = FlipboardManager.instance.user.findSection(extras.getString("extra_section_id"))
        }
        val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
        val fromCustomTab = extras.getBoolean("flipboard.extra.from.custom.tab", false) // coming from custom tab
        var referringURL = extras.getString("flipboard.extra.refer.url")

        // Get the text and/or image from the intent that caused this Activity to open.
        var extraString = extras.getString(Intent.EXTRA_TEXT)
        val imageURI = extras.get(Intent.EXTRA_STREAM)
        val imageURL = imageURI as? Uri
        if (LOG.isEnabled()) {
            LOG.info("User wants to share this text: $extraString")
        }
        if (LOG.isEnabled()) {
            LOG.info("and these are the extras: $extras")
        }
        // The share event is recorded only for shares that come from a custom tab or from another
        // app.
        if (fromCustomTab || navFrom == "other_app") { // share opened from a custom tab or another app
            val sectionStr = sourceSection?.remoteId
            AdUsageTracker.createShareEvent(sectionStr, navFrom).submit()
        }
        var imageFilePath: String? = null
        if (imageURL != null) {
            if (LOG.isEnabled()) {
                LOG.info("User wants to share this URI: $imageURL")
            }

            imageFilePath = DebugLog.getPathFromUri(imageURL, this)
            // When no file path could be resolved but the URI uses the file scheme, its raw path
            // is checked instead, so file URIs still pass through the data-folder check.
            val localPath = imageFilePath ?: if ("file".equals(imageURL.scheme, ignoreCase = true)) imageURL.path else null
            // A resolved path inside the data folder takes priority over every other branch.
            // Clearing the path here means the share can only go ahead if the text holds a link.
            if (localPath != null && isInPrivateDataDir(localPath)) {
                // Files from this app's own data folder are not shared
                if (LOG.isEnabled()) {
                    LOG.info("Ignoring shared path inside the app data folder: $localPath")
                }
                imageFilePath = null
            } else if (imageFilePath == null) {
                // No file path for the URI: copy its content into a cache file
                try {
                    val parcelDescriptor = contentResolver.openFileDescriptor(imageURL, "r")
                    val source = FileInputStream(parcelDescriptor?.fileDescriptor).source().buffer()
                    source.use { src ->
                        val temp = File(cacheDir, "temp_file")
                        val outputFileSink = temp.sink().buffer()
                        outputFileSink.use { sink ->
                            sink.writeAll(src)
                            // The path is set only after writeAll returns. If the copy fails, the
                            // exception is logged and the path stays null.
                            imageFilePath = temp.absolutePath
                        }
                    }
                } catch (e: Exception) {
                    FlipLogger.MAIN.debugThrowable(e)
                }
            } else if (!imageFilePath!!.startsWith("http://") && !imageFilePath!!.startsWith("https://")) {
                // Image might be a file attachment of type text/plain. Try reading it.
                val imageFile = File(imageFilePath)
                val imageType = FileUtil.getMimeType(imageFile)
                if (imageType != null && imageType.equals("text/plain", ignoreCase = true)) {
                    if (LOG.isEnabled()) {
                        LOG.info("User wants to share a text file, trying to read it: $imageFilePath")
                    }
                    // At most 10000 characters of a text file are read.
                    val chars = CharArray(10000)
                    try {
                        var reader: BufferedReader? = null
                        try {
                            reader = BufferedReader(FileReader(imageFile))
                            val charsRead = reader.read(chars, 0, chars.size)
                            // A full buffer means the file may continue past what was read. The
                            // last slot is replaced by an ellipsis to mark the cut.
                            if (charsRead == chars.size) {
                                // Trigger truncation
                                chars[chars.size - 1] = '\u2026' // ellipsis
                            }
                        } finally {
                            reader?.close()
                        }
                    } catch (e: IOException) {
                        FlipLogger.MAIN.debugThrowable(e)
                    }
                    extraString = String(chars)
                    // Once a text file has been read, it is shared as text only, not as an image.
                    imageFilePath = null
                } else if (LOG.isEnabled()) { // not a text file: only log it
                    LOG.info("User wants to share this image: $imageFilePath")
                }
            } else {
                // A web URL is shared as text
                extraString = imageFilePath
                imageFilePath = null
            }
        }
        var linkFromText: String? = null
        if (extraString != null) {
            // Only the first URL found in the text is used. Any others are dropped.
            linkFromText = AppBundleUtils.getUrlsFromText(extraString, 0).firstOrNull()
        }
        // if there is no link in the text and no usable image
        if (linkFromText == null && (imageFilePath == null || !(Uri.parse(imageFilePath).isRelative))) {
            dialogHelper.showMessage(getString(AppStrings.need_public_profile))
            finish()
        } else { // At least one of the link or the image path is set.
            // When login is needed, the share is sent only after login or sign-up completes. If it
            // is cancelled, the activity finishes without sharing.
            if (AuthResult.isLoginRequired()) {
                AccountLoginActivity.startForResult(
                    this,
                    "flip_compose", TopicPageTwo(null)) { loginResult ->
                    if (loginResult.isSignUpOrLoginCompleted) {
                        sendShare(this@ShareActivity, sourceSection, imageFilePath, linkFromText, referringURL, navFrom)
                    } else {
                        finish()
                    }
                }
                // The return stops buildAndShare from also running straight away while the login
                // flow is still open.
                return
            }
            buildAndShare(sourceSection, imageFilePath, linkFromText, referringURL, navFrom)
        }
    }

    companion object {
        private fun collapseSheet(shareActivity: ShareActivity) {
            shareActivity.bottomSheet.dismissSheet()
        }

        private fun presentSheet(shareActivity: ShareActivity, flipUI: MagazineMentionPanel) {
            shareActivity.bottomSheet.setPeekSheetTranslation(0f)
            // Finish without animation once the sheet is dismissed
            shareActivity.bottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    shareActivity.finish()
                    // A zero transition replaces the default animation when the activity closes
                    // after the sheet is dismissed.
                    shareActivity.overridePendingTransition(0, 0)
                    // The listener removes itself after it runs, so finish is only triggered once.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                }
            })
            shareActivity.bottomSheet.showWithSheetView(flipUI.view)
        }

        private fun showSheet(shareActivity: ShareActivity) {
            shareActivity.bottomSheet.expandSheet()
        }

        @JvmStatic
        fun sendShare(shareActivity: ShareActivity, source: Section?, image: String?, link: String?, referringURL: String?, sourceNavFrom: String?) {
            shareActivity.buildAndShare(source, image, link, referringURL, sourceNavFrom)
        }
    }
}
