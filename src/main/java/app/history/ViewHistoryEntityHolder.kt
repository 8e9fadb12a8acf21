package app.history

import f2.m0_2

class ViewHistoryEntityHolder : m0_2<ViewHistoryEntity>() {
    /**
     * Only this class can assign the entity. Readers may see null until it is set.
     */
    var entity: ViewHistoryEntity? = null
        private set
}
