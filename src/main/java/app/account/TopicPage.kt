package app.account

/**
 * What a topic shortcut asked for before the user had to sign in: [position] 1 follows the topic,
 * 2 shares the shortcut; [initialTitle] is the topic's name.
 */
open class TopicPage(val position: Int, val initialTitle: String?)
