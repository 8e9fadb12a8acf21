package flipboard.service

/** A user of the app, known by its uid. */
class User(val uid: String)
