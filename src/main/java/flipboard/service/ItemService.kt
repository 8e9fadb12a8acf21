/*
 * Sends mark-unread requests to the server on an IO thread and hands the outcome to the caller's
 * callback on the main thread.
 */
package flipboard.service

import flipboard.model.FeedItem
import util.observeOnMain
import util.subscribeOnIo

/** Requests about the user's items, answered through callbacks. */
class ItemService {

    /** Tells the server that [items] of the section [sectionId] are to be read again. */
    fun markUnread(user: User, sectionId: String, items: List<FeedItem>, callback: ServiceCallbacks.Callback<Map<String, Any>>) {
        // Items without an id are left out of the request; a successful reply without a result
        // gives an empty map, and an error without a message passes its toString.
        FlipboardManager.instance.flapClient.api.markUnread(sectionId, items.mapNotNull { it.id })
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ response ->
                if (response.success) callback.onSuccess(response.result.orEmpty()) else callback.onFailure(response.errormessage ?: "markUnread failed")
            }, { callback.onFailure(it.message ?: it.toString()) })
    }
}
