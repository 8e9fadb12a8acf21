/*
 * Grid row kinds. The private constructor allows only the three nested classes, and each fixes its
 * view type: header 0, magazine 1, board 2.
 */
package app.magazines

import flipboard.model.Magazine
import flipboard.model.TocSection

abstract class GridItem private constructor(val type: Int) {
    class MagazineItem(val magazine: Magazine) : GridItem(1)

    class HeaderItem(val title: String) : GridItem(0)

    class BoardItem(val boardInfo: TocSection) : GridItem(2)

    companion object
}
