/*
 * Inflates the join sheet and wires its button. A tap sends the join to the server on the io
 * scheduler, then handles the answer on the main thread. The stream is bound to the sheet's view,
 * so it ends if the view goes away.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.ErrorHandler
import util.StringFormatter
import util.bindTo
import util.observeOnMain
import util.subscribeOnIo

/**
 * The join sheet of a community group: its title and a join button. A tap joins on the server and
 * then runs [onConfirm]; a failure shows the error and leaves the sheet open.
 */
class JoinSheetView(
    private val activity: FlipboardActivity,
    private val section: Section,
    @Suppress("unused") private val navFrom: String,
    private val onConfirm: () -> Unit
) {
    /**
     * Every call inflates a new view and sends nothing until the button is tapped.
     */
    fun build(): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.join_sheet, null)
        // The section title is put into the group's join text.
        view.findViewById<TextView>(R.id.join_sheet_title).text = StringFormatter.format(activity.getString(R.string.join_group_text), section.title)
        val joinButton = view.findViewById<TextView>(R.id.join_sheet_button)
        joinButton.setOnClickListener {
            // Disabled while the request runs so repeated taps send only one join. doFinally turns
            // it back on afterwards.
            joinButton.isEnabled = false
            // joinTarget is used when present, with magazineTarget as the fallback.
            FlipboardManager.instance.flapClient.api.joinCommunity(section.meta.joinTarget ?: section.meta.magazineTarget)
                .subscribeOnIo()
                .bindTo(view)
                .observeOnMain()
                .doOnNext {
                    // A completed request can still be refused. Only a success runs onConfirm; a
                    // refusal shows the same error as a failed request.
                    if (it.success) onConfirm() else activity.dialogHelper.showError(activity.getString(R.string.well_oops_something_went_wrong))
                }
                .doOnError { activity.dialogHelper.showError(activity.getString(R.string.well_oops_something_went_wrong)) }
                .doFinally { joinButton.isEnabled = true }
                .subscribe(ErrorHandler())
        }
        // The caller attaches the view; until then no request can start.
        return view
    }
}
