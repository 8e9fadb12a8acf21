package flipboard.jira.model

/** The tracker's answer to a created issue: its id and its key ("APP-12"). */
class IssueResponse(val id: String?, val key: String?)
