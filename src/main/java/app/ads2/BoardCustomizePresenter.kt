/*
 * Builds the personalize sheet in code as a bottom sheet: a title, the section's name, one checked
 * box per subtopic, and a confirm button. The button collects the unchecked subtopics and, for a
 * board, removes them on the server, keeping the board's table-of-contents version up to date. A
 * usage event is sent when the sheet opens. Any dismissal reports through onFollowResult whether
 * the button was pressed.
 */
package app.ads2

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.res.R
import app.res.StyleRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import util.subscribeOnIo

/**
 * The personalize sheet of a board or a topic: the user keeps or drops the subtopics it gathers,
 * then confirms; a board's dropped subtopics are taken out of it on the server. The result tells
 * whether the user confirmed (true) or left the sheet (false).
 */
object BoardCustomizePresenter {

    /**
     * The personalize title and the done button, with everything else as given.
     */
    fun showWithDefaults(
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onFollowResult: ((Boolean) -> Unit)? = null
    ) = showBoardCustomize(activity, section, navMethod, navFrom, R.string.personalize_title, R.string.done_button, onFollowResult)

    fun showBoardCustomize(
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        titleRes: Int,
        buttonRes: Int,
        onFollowResult: ((Boolean) -> Unit)? = null
    ) {
        // Subtopics without a remote id are neither shown nor ever dropped.
        val subsections = section.tocSection.subsections.filter { it.remoteid != null }
        val padding = activity.resources.getDimensionPixelSize(R.dimen.sliding_title_padding)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(activity).apply { setText(titleRes) })
        content.addView(TextView(activity).apply { text = section.title })
        // The boxes stay in the same order as subsections, so box i belongs to subsection i when
        // the choice is read back.
        val boxes = subsections.map { link ->
            CheckBox(activity).apply {
                text = link.title ?: link.remoteid
                // Every subtopic starts kept; only the ones the user unticks are dropped.
                isChecked = true
            }.also { content.addView(it) }
        }
        val dialog = BottomSheetDialog(activity, StyleRes.bottom_sheet_dialog)
        // Captured by both the button and the dismiss listener. It stays false unless the button
        // was pressed.
        var confirmed = false
        content.addView(Button(activity).apply {
            setText(buttonRes)
            setOnClickListener {
                // Set before dismiss(), so the dismiss listener already sees true.
                confirmed = true
                // For example, with subtopics A, B and C and only B unticked, dropped is [B's
                // remote id].
                val dropped = subsections.filterIndexed { i, _ -> !boxes[i].isChecked }.mapNotNull { it.remoteid }
                val boardId = section.boardId
                // A topic has no boardId, and then nothing is sent even if boxes were unticked. A
                // board with nothing dropped is not sent either.
                if (boardId != null && dropped.isNotEmpty()) {
                    // Nothing is added (the empty list) and only the dropped ids are removed,
                    // quoted against the current version. The version from the first result
                    // replaces the local one, so a later edit quotes the new version. The dialog
                    // closes without waiting for this request.
                    FlipboardManager.instance.flapClient.api.updateBoardSections(boardId, emptyList(), dropped, section.tocSection.version)
                        .subscribeOnIo()
                        .doOnNext { response -> response.results.firstOrNull()?.let { section.tocSection.version = it.version } }
                        .subscribe(ErrorHandler())
                }
                // Dismissing here fires the dismiss listener with confirmed already true.
                dialog.dismiss()
            }
        })
        dialog.setContentView(content)
        // Every dismissal ends here, whether by the button, the back key or a swipe. Only the
        // button's path gives true.
        dialog.setOnDismissListener { onFollowResult?.invoke(confirmed) }
        // The enter event is sent before the sheet shows, tagged with the method, the origin and
        // the section.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
        // Shows the sheet; the result arrives later through the dismiss listener.
        dialog.show()
    }
}
