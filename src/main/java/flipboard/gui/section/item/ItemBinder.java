/*
 * bind receives the previous section, the current one and the item to show; getItem returns the
 * item last bound.
 */
package flipboard.gui.section.item;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The item half of [ChildItemView]: the item views bind their item with sections and an item that
 * some of them take as nullable and others not, and some give their item as nullable; declared here
 * so that each may.
 */
public interface ItemBinder {
    void bind(Section oldSection, Section section, FeedItem item);

    FeedItem getItem();
}
