/*
 * Topic page at position 1, initially titled with the topic name.
 */
package app.account

class TopicPageOne(topicName: String?) : TopicPage(
    position = 1,
    initialTitle = topicName
)
