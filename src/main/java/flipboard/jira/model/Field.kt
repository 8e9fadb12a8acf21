package flipboard.jira.model

/** A reference to a tracker object (project, component, issue type, user) by its id. */
class Field(val id: String)
