/*
 * Chooses an item's attribution: its author's display name when there is one, otherwise its source
 * domain, which may itself be null.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;

/** What a card shows of an item when its author's section has no usable title. */
public final class ItemDisplayHelper {
    private ItemDisplayHelper() {
    }

    /** The item's author, else its source. */
    public static String getAttribution(FeedItem item) {
        return item.getAuthorDisplayName() != null ? item.getAuthorDisplayName() : item.getSourceDomain();
    }
}
