/*
 * Models the messages the server asks the app to show. UserCommsResponse lists UserCommsItem
 * entries, each with a display kind, texts, an optional button action and optional pages, and the
 * enums fix the allowed display types, styles and action types.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The messages to show the user (tips, dialogs, sheets), by [UserCommsItem.id]. */
class UserCommsResponse : FlipboardBaseResponse() {
    var results: List<UserCommsItem> = emptyList()
}

/**
 * One message to the user: how it shows ([type], [displayStyleType]), its text and buttons, the
 * action of its accept button, its pages and, for a snackbar, how long it stays ([duration], in
 * milliseconds). The app's own messages are built with the names of their parts.
 */
class UserCommsItem(
    val id: String,
    displayType: UserCommsType,
    val title: String?,
    body: String?,
    displayMode: UserCommsDisplayType?,
    primaryButton: String?,
    secondaryButton: String?,
    action: UserCommsAction?,
    val pages: List<UserCommsPage>?,
    ttlMs: Int = 0,
    /** How a tooltip's arrow points at its anchor. */
    val orientation: flipboard.gui.PopoverWindow.Orientation? = null
) {
    /**
     * The constructor parameters map to differently named properties: displayType to type,
     * displayMode to displayStyleType, body to description, the two buttons to the accept and
     * close titles, action to acceptButtonAction, and ttlMs to duration.
     */
    val type = displayType
    val displayStyleType = displayMode
    val description = body
    val acceptButtonTitle = primaryButton
    val closeButtonTitle = secondaryButton
    val acceptButtonAction = action
    /**
     * Zero when no ttlMs is given.
     */
    val duration = ttlMs
}

enum class UserCommsType { DIALOG, TOOLTIP, EDU, DIRECT_RESPONSE }

enum class UserCommsDisplayType { SLIDE_UP_SHEET, HINT, FULL_SCREEN, SNACKBAR, TOAST }

/** What a button does: open the next message of a [UserCommsActionType.SEQUENCE], a URL, or the app's own code. */
class UserCommsAction(val type: UserCommsActionType, val value: String?)

enum class UserCommsActionType { SEQUENCE, URL, CUSTOM }

/** One page of a full-screen message, with its image for the light and the dark theme. */
class UserCommsPage(val id: String, val title: String?, val subtitle: String?, val text: String?, val image: Image?, val darkImage: Image?)
