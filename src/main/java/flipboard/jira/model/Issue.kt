package flipboard.jira.model

/** An issue as the tracker takes it: its [fields]. */
class Issue(val fields: IssueFields)
