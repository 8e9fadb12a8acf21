/*
 * Maps each report target to the tracker's project and component ids; a null component files the
 * issue to the project alone.
 */
package flipboard.jira

/** The parts of the product an issue can be filed against: the tracker project and component of each. */
enum class ReportArea(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("Android app", "13570", null),
    FEED("Feeds and content", "10400", "10401"),
    ACCOUNTS("Accounts and sign-in", "10400", "10402"),
    ADS("Ads", "10500", null)
}
