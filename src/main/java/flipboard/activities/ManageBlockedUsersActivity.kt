/*
 * Loads the blocked users once on create and keeps them in blockedUsers, in the same order as the
 * adapter's rows, so a tapped row's position picks its user. After a successful unblock the list
 * is shown again without that user. Errors from either request go to ErrorHandler.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/** The users the signed-in user blocked, from the server; tapping one unblocks it. */
class ManageBlockedUsersActivity : FlipboardActivity() {
    private val blockedUsers = ArrayList<BlockedUsersResponse.BlockedUser>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun getScreenName(): String = "blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> unblock(blockedUsers[position]) }
        setContentView(list)
        FlipboardManager.instance.flapClient.api.getBlockedUsers("flipboard")
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response -> show(response.items.orEmpty()) }
            .subscribe(ErrorHandler())
    }

    private fun show(users: List<BlockedUsersResponse.BlockedUser>) {
        blockedUsers.clear()
        blockedUsers.addAll(users)
        adapter.clear()
        // A user without a display name shows its id, or an empty row if the id is missing too.
        adapter.addAll(users.map { it.displayName ?: it.serviceUserid.orEmpty() })
    }

    private fun unblock(user: BlockedUsersResponse.BlockedUser) {
        // A user without an id cannot be unblocked, so the tap is ignored.
        val userId = user.serviceUserid ?: return
        FlipboardManager.instance.flapClient.api.unblockUsers(listOf(userId), "flipboard")
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { if (it.success) show(blockedUsers - user) }
            .subscribe(ErrorHandler())
    }
}
