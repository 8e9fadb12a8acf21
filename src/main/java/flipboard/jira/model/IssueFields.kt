package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/** The fields of an issue; components, labels and attachments are left out when null. */
class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String,
    @SerializedName("attachment") val attachments: List<Attachment>? = null
)
