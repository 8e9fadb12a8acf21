package flipboard.jira.model

/** A user of the tracker, as its user search returns it; avatars by size ("48x48"). */
class User(val accountId: String, val displayName: String?, val avatarUrls: Map<String, String> = emptyMap())
