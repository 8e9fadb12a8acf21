/*
 * Wraps the server calls behind a magazine's menu. Each method starts its request on the io
 * scheduler. resetCover and updateMagazine report through a SectionEditor.Callback and never
 * switch back to the main thread. deleteMagazine handles its own answer on the main thread: it
 * updates the user's magazine list and posts the change, or shows an error dialog.
 * createRemoteMagazine only builds an Observable, so nothing is sent until the caller subscribes
 * to it.
 */
package app.ads

import app.ads2.SectionEditor
import app.res.AppStrings
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.UserDefaultRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import observers.ErrorHandler

/** The server calls behind the magazine menu: cover reset, edits, deletion, and a board made from a magazine. */
object MagazineHelper {
    val log = FlipLogger.getLogger("magazines")

    fun resetCover(magazine: Magazine, callback: SectionEditor.Callback<Map<String, Any>>) {
        // There is no observeOn here, so the callback runs on whatever thread the request emits
        // on, not on the main thread. A failure without a message is reported as an empty string.
        FlipboardManager.instance.flapClient.api.resetMagazineCover(magazine.magazineTarget)
            .subscribeOn(Schedulers.io())
            .subscribe({ callback.onSuccess(it) }, { callback.onError(it.message.orEmpty()) })
    }

    /** Sends the magazine's title, description, visibility and invite flag as they are now. */
    fun updateMagazine(magazine: Magazine, callback: SectionEditor.Callback<Map<String, Any>>) {
        // A null description is sent as an empty string. The visibility goes as its key, not as
        // the enum value.
        FlipboardManager.instance.flapClient.api.editMagazine(
            magazine.magazineTarget, magazine.magazineVisibility.key, magazine.title,
            magazine.description ?: "", magazine.magazineContributorsCanInviteOthers
        )
            .subscribeOn(Schedulers.io())
            .subscribe({
                // A request can complete and still be refused, so the answer's success flag
                // decides which callback runs.
                if (it.success) {
                    // The map echoes the magazine's own title and description, which were just
                    // sent, not values read back from the server. Nulls become empty strings.
                    callback.onSuccess(mapOf("title" to magazine.title.orEmpty(), "description" to magazine.description.orEmpty()))
                } else {
                    // A refusal with no error message from the server reaches the callback as an
                    // empty string.
                    callback.onError(it.errormessage.orEmpty())
                }
            }, { callback.onError(it.message.orEmpty()) })
    }

    /** Deletes the magazine on the server, then drops it from the user's magazines. */
    fun deleteMagazine(activity: FlipboardActivity, magazineTarget: String) {
        // The user is read once, before the call, and this same object is changed and posted when
        // the answer arrives.
        val user = FlipboardManager.instance.user
        FlipboardManager.instance.flapClient.api.deleteMagazine(magazineTarget)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                if (it.success) {
                    // Every magazine with this target is removed, so duplicates go as well. This
                    // runs on the main thread because of the observeOn above.
                    user.magazines.removeAll { magazine -> magazine.magazineTarget == magazineTarget }
                    // Posting the user on the event bus lets its listeners see the shortened
                    // magazine list.
                    ActivityEvents.eventBus.post(UserDefaultRequest(user))
                } else {
                    // Both a refusal and a failed request show the same generic error message.
                    activity.dialogHelper.showError(activity.getString(AppStrings.genericErrorMessage))
                }
            }
            .doOnError { activity.dialogHelper.showError(activity.getString(AppStrings.genericErrorMessage)) }
            .subscribe(ErrorHandler())
    }

    /**
     * Makes a board titled [title] holding the section [remoteId], under [rootTopic] when given;
     * answers the board's remote id and board id, on the main thread when [observeOnMain].
     */
    fun createRemoteMagazine(
        activity: FlipboardActivity,
        remoteId: String,
        title: String,
        imageUrl: String?,
        observeOnMain: Boolean,
        rootTopic: String?
    ): Observable<Pair<String, String>> {
        // The new board holds exactly one section, [remoteId]. A null [rootTopic] is passed on as
        // it is, and imageUrl and activity are not used.
        val created = FlipboardManager.instance.flapClient.api.createBoardWithTopic(title, rootTopic, listOf(remoteId))
            .subscribeOn(Schedulers.io())
            .map { response ->
                val board = response.results.first()
                // Only the first result counts. An empty result list makes first() throw
                // NoSuchElementException, which reaches the subscriber as an error. Null ids
                // become empty strings.
                Pair(board.remoteid.orEmpty(), board.boardId.orEmpty())
            }
        // Without observeOnMain, the pair is emitted on the io thread.
        return if (observeOnMain) created.observeOn(AndroidSchedulers.mainThread()) else created
    }
}
