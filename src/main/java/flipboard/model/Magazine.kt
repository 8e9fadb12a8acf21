/*
 * Describes a magazine in public Java fields, with public visibility and an empty Author by
 * default. It derives from its visibility whether the magazine shows publicly.
 */
package flipboard.model

import flipboard.service.MagazineVisibility

/** One of the user's magazines, or a magazine the user may flip into. */
class Magazine {
    @JvmField var remoteid: String? = null
    @JvmField var magazineTarget: String? = null
    @JvmField var service: String? = null
    @JvmField var feedType: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var image: Image? = null
    @JvmField var link: String? = null
    @JvmField var magazineCategory: String? = null
    @JvmField var magazineVisibility = MagazineVisibility.publicMagazine
    @JvmField var magazineContributorsCanInviteOthers = false
    @JvmField var magazineIsDefault = false
    @JvmField var isDummyMagazine = false
    /**
     * The type is non-null, so author.userid can be read without a null check on author.
     */
    @JvmField var author = Author()

    /**
     * True only for publicMagazine; every other visibility counts as not visible.
     */
    val isMagazineVisible get() = magazineVisibility == MagazineVisibility.publicMagazine

    class Author {
        var userid: String? = null
        var authorDisplayName: String? = null
    }
}
