/*
 * Carries a section, its root topic id and an optional title for a user.
 */
package flipboard.service

class RootTopicSectionRequest(
        user: User,
        val section: Section,
        val rootTopicId: String,
        val title: String?
) : BaseUserService(user)
