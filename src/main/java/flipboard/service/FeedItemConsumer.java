/*
 * Binds the context of one feed update (start time, request, section, refresh flag, item limit,
 * listener) to an RxJava Consumer. Each FeedItem the stream emits is then passed, with that fixed
 * context, to FeedUpdater.handleFeedItem.
 */
package flipboard.service;

import flipboard.model.FeedItem;

import io.reactivex.functions.Consumer;

public final class FeedItemConsumer implements Consumer<FeedItem> {

    public final long startTime;

    public final FeedUpdateRequest request;

    public final Section section;

    public final int limit;

    public final boolean isRefresh;

    public final FeedUpdateListener listener;

    /**
     * The constructor takes isRefresh before limit, which is the same order handleFeedItem
     * expects. All fields are final, so every item is handled with the same values.
     */
    public FeedItemConsumer(long startTime, FeedUpdateRequest request, Section section, boolean isRefresh, int limit, FeedUpdateListener listener) {
        this.startTime = startTime;
        this.request = request;
        this.section = section;
        this.limit = limit;
        this.isRefresh = isRefresh;
        this.listener = listener;
    }

    @Override
    public final void accept(FeedItem feedItem) {
        FeedUpdater.handleFeedItem(this.startTime, this.request, this.section, this.isRefresh, this.limit, this.listener, feedItem);
    }
}
