package flipboard.jira.model

/** The fields of a new issue; components and labels are left out when null. */
class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String
)
