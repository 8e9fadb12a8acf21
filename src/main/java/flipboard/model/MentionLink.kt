package flipboard.model

import json.JsonUtils

/** A user mentioned in a text, as the server takes it: the user's id on [service] and the name shown. */
class MentionLink(
    @JvmField var userid: String? = null,
    @JvmField var service: String? = null,
    @JvmField var displayName: String? = null
) {
    /** The JSON form, which the form fields of the server's calls carry. */
    override fun toString(): String = JsonUtils.toJson(this) ?: ""
}
