/*
 * Holds a nullable history entity that other code can read but only this class can assign.
 */
package app.history

class ViewHistoryEntityHolder {
    var entity: ViewHistoryEntity? = null
        private set
}
