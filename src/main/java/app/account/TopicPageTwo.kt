/*
 * Topic page at position 2, initially titled with the topic name.
 */
package app.account

class TopicPageTwo(topicName: String?) : TopicPage(
    position = 2,
    initialTitle = topicName
)
