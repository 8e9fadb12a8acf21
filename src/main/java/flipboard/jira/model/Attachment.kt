package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/** A file attached to an issue: its name and the URL of its content. */
class Attachment(val filename: String?, @SerializedName("content") val jsonUrl: String?)
