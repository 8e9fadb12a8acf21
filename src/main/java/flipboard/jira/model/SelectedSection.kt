package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/** The "selectedSection.json" attachment of a report: the section that was open, its sidebar and its items. */
class SelectedSection(
    @SerializedName("toc_data") val tocSection: TocSection,
    val sidebar: List<SidebarGroup>?,
    val items: List<FeedItem>?
)
