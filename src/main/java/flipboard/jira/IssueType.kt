/*
 * Issue kinds, each with a label for the user and the tracker's id.
 */
package flipboard.jira

/** The kinds of issue the tracker takes, by their tracker id. */
enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature request", "2"),
    TASK("Task", "3")
}
