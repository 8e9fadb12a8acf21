/*
 * Renders one feed item as a tappable card with a title, an author line, a comment count, an
 * optional image and a partner icon, using one of two layouts chosen by imageMode. bind() fills
 * the children from the item and registers the card as a commentary observer on the item's primary
 * item, but only while attached. onAttachedToWindow and onDetachedFromWindow add and remove that
 * same registration, so it follows the window lifetime, and onCommentaryChanged then refreshes the
 * count and footer. onMeasure and onLayout place the children by hand: in mode 1 the media fills
 * the whole card behind the text, and otherwise it takes a third of the width at the top end, with
 * the text measured into the remaining width.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import util.ColorUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.BaseLayout;
import flipboard.gui.section.ItemDisplayHelper;
import flipboard.gui.section.ItemOpener;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Section;

import app.ads.DebugLog;
import app.ads.ImageManager;
import helpers.ItemActions;

import app.res.BackgroundResources;
import app.res.DimenRes;
import app.res.IdRes;
import app.res.ResourceIds;

public class FeedItemCardView extends BaseLayout implements FeedItem.CommentaryChangedObserver {

    /**
     * Mode 1 lays the image across the whole card behind text drawn in the image-mode text color;
     * any other value uses the side-image layout and default colors. setImageMode rebinds when the
     * value changes.
     */
    private int imageMode = 0;

    private FLMediaView mediaView;
    private FLStaticTextView titleView;
    private View metaView;
    private FLStaticTextView authorView;
    private FLChameleonImageView commentIconView;
    private FLStaticTextView commentCountView;
    private FLStaticTextView footerTextView;
    private FLChameleonImageView partnerIconView;
    private View overlayView;

    private Section section;
    private FeedItem feedItem;
    /**
     * Passed to ItemOpener.open when the card is tapped; it stays null until setFrom is called.
     */
    private String from;

    public FeedItemCardView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(ResourceIds.feedItemCard, this);
        mediaView = (FLMediaView) findViewById(IdRes.cardMedia);
        titleView = (FLStaticTextView) findViewById(IdRes.cardTitle);
        metaView = findViewById(IdRes.cardMeta);
        authorView = (FLStaticTextView) findViewById(IdRes.cardAuthor);
        commentIconView = (FLChameleonImageView) findViewById(IdRes.cardCommentIcon);
        commentCountView = (FLStaticTextView) findViewById(IdRes.cardCommentCount);
        footerTextView = (FLStaticTextView) findViewById(IdRes.cardFooter);
        partnerIconView = (FLChameleonImageView) findViewById(IdRes.cardPartnerIcon);
        // Reads feedItem at click time, so it uses whatever item was bound last; bind must have
        // run before a tap and the context must be a FlipboardActivity.
        partnerIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardActivity context = (FlipboardActivity) getContext();
                ItemActions.showPublisherOptions(context, FeedItemCardView.this, null, feedItem, "partner_end_card", feedItem.getPublisher());
            }
        });
        overlayView = findViewById(IdRes.cardOverlay);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedItem feedItemForOpening = FeedItemCardView.this.feedItem;
                // When toValidItem returns null the tap is ignored and nothing opens.
                ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(feedItemForOpening, false);
                if (validItem != null) {
                    FlipboardActivity activity = (FlipboardActivity) context;
                    Section section = FeedItemCardView.this.section;
                    ItemOpener.open(validItem, section, 0, null, activity, false,FeedItemCardView.this, from, false);
                }
            }
        });
    }

    public void bind(Section section, FeedItem feedItem) {
        setTag(feedItem);
        // Removes the observer from the previously bound item first; otherwise a reused card would
        // keep receiving that old item's commentary changes and overwrite the new count. The
        // attached check mirrors onAttachedToWindow, since no registration exists while detached.
        if (isAttachedToWindow() && this.feedItem != null) {
            this.feedItem.getPrimaryItem().removeObserver(this);
        }

        this.section = section;
        this.feedItem = feedItem;

        // The observer and the count both use the primary item, the same object the attach and
        // detach hooks use, so removal always finds the registration that was added.
        FeedItem primaryItem = feedItem.getPrimaryItem();
        if (isAttachedToWindow()) {
            primaryItem.addObserver(this);
        }
        updateCommentCount(primaryItem);

        if (imageMode == 1) {
            titleView.setTextColorResource(BackgroundResources.imageModeTextColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.imageModeTitleSize));
            authorView.setTextColorResource(BackgroundResources.imageModeTextColor);
            footerTextView.setTextColorResource(BackgroundResources.imageModeTextColor);

            commentIconView.setColorFilter(ColorUtils.getColor(getContext(), BackgroundResources.imageModeTextColor));
            commentCountView.setTextColorResource(BackgroundResources.imageModeTextColor);
        } else {
            titleView.setTextColorResource(BackgroundResources.defaultTextColor);
            authorView.setTextColorResource(BackgroundResources.secondaryTextColor);
            footerTextView.setTextColorResource(BackgroundResources.secondaryTextColor);

            commentIconView.setColorFilter(ColorUtils.getColor(getContext(), BackgroundResources.secondaryTextColor));
            commentCountView.setTextColorResource(BackgroundResources.secondaryTextColor);
        }

        titleView.setText(feedItem.getStrippedTitle());

        // The author comes from the author section link's title unless that title contains a given
        // host substring. A missing or empty title falls back to ItemDisplayHelper.getAttribution,
        // and the view is hidden when that is empty too. Example: a null link title with an
        // attribution of "Staff" shows "Staff".
        FeedSectionLink authorLink = feedItem.getAuthorSectionLink();
        String author = null;
        if (authorLink != null) {
            author = authorLink.title;
            if (author != null && author.contains("cdn.newsmedia.example")) {
                author = null;
            }
        }
        if (author == null || author.isEmpty()) {
            author = ItemDisplayHelper.getAttribution(feedItem);
        }
        if (author != null && !author.isEmpty()) {
            authorView.setVisibility(VISIBLE);
            authorView.setText(author);
        } else {
            authorView.setVisibility(GONE);
        }

        // Must run after both the author and the comment views have their visibility set, because
        // the footer depends on both.
        updateFooterVisibility();

        // Clears any image from the previously bound item before a new one may be loaded, since
        // the card is reused.
        mediaView.clear();
        Image image = feedItem.getAvailableImage();
        DebugLog.setVisible(partnerIconView, image != null, false);
        if (image != null) {
            mediaView.setVisibility(VISIBLE);
            // A "nocrop" hint switches to FIT_CENTER so the whole image stays visible.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Gives the media view the original dimensions before the asynchronous load fills it.
            mediaView.setImageSize(image.getOriginal_width(), image.getOriginal_height());
            ImageManager.with(getContext()).newRequest().placeholder(BackgroundResources.placeholderDrawable).load(image).into(mediaView);

            DebugLog.setVisible(partnerIconView, true, false);
        } else {
            mediaView.setVisibility(GONE);
            // In mode 1 there is no image to cover the card, so a solid background color takes its
            // place.
            if (imageMode == 1) {
                setBackgroundColor(ContextCompat.getColor(getContext(), BackgroundResources.imageModeBackgroundColor));
            }
        }
    }

    public int getImageMode() {
        return imageMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // If bind() runs with a new item while the view is attached, it moves this
            // registration to the new primary item.
            feedItem.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem feedItem) {
        updateCommentCount(feedItem);
        updateFooterVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().removeObserver(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft();
        int r = right - left - getPaddingRight();
        int t = getPaddingTop();
        int h = bottom - top;
        int b = h - getPaddingBottom();

        // The partner icon is anchored to the padded bottom end before b is reduced, so the text
        // stacking below does not move it.
        BaseLayout.LayoutMeasurer.layoutAtBottom(partnerIconView, b, l, r, Gravity.END);

        if (imageMode == 1) {
            // In mode 1 the media is placed at the card's origin at its full measured size,
            // ignoring padding.
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
        } else {
            BaseLayout.LayoutMeasurer.layoutVerticalTop(mediaView, t, l, r, Gravity.END);

            // Move the title/meta block up by half of the height it leaves free
            int contentHeight = BaseLayout.getHeightWithMargins(titleView) + BaseLayout.getHeightWithMargins(metaView);
            // Example: h = 300 with title 60 and meta 20 gives excess 220 and padding 110, so with
            // no bottom padding b becomes 190 and the 80-pixel block spans 110 to 190, centered
            // vertically.
            int excessHeight = h - contentHeight;
            int padding = excessHeight / 2;
            b -= padding;
        }

        // layoutAtBottom returns the height it used, so meta goes at the bottom and the title sits
        // directly above it.
        b -= BaseLayout.LayoutMeasurer.layoutAtBottom(metaView, b, l, r, Gravity.START);
        b -= BaseLayout.LayoutMeasurer.layoutAtBottom(titleView, b, l, r, Gravity.START);
        // The overlay is laid out last, across the whole card from the origin.
        overlayView.layout(0, 0, overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both given sizes are taken as exact regardless of their mode, and the card always
        // measures to them.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hPadSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int vUnspec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        overlayView.measure(hPadSpec, vUnspec);

        measureChildNoMargins(partnerIconView, widthMeasureSpec, heightMeasureSpec);
        int widthUsed;

        if (imageMode == 1) {
            mediaView.measure(hPadSpec, vUnspec);
            // In mode 1 the media lies behind the text, so only the partner icon's width is
            // reserved beside the title and meta.
            widthUsed = BaseLayout.getWidthWithMargins(partnerIconView);
        } else {
            // In side mode the media is exactly a third of the width; for example, 900 gives 300.
            measureChildNoMargins(mediaView, MeasureSpec.makeMeasureSpec(w / 3, MeasureSpec.EXACTLY), heightMeasureSpec);
            widthUsed = BaseLayout.getWidthWithMargins(mediaView);
        }

        measureChildWithMargins(metaView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0);
        // Meta's height is passed as height already used, so the title and meta together fit in
        // the card's height.
        measureChildWithMargins(titleView, widthMeasureSpec, widthUsed, heightMeasureSpec, BaseLayout.getHeightWithMargins(metaView));

        setMeasuredDimension(w, h);
    }

    private void updateCommentCount(FeedItem item) {
        // A count of zero or less hides both the icon and the number.
        int commentCount = item.getCommentary().commentCount;
        if (commentCount > 0) {
            commentIconView.setVisibility(VISIBLE);
            commentCountView.setVisibility(VISIBLE);
            commentCountView.setText(String.valueOf(commentCount));
        } else {
            commentIconView.setVisibility(GONE);
            commentCountView.setVisibility(GONE);
        }
    }

    private void updateFooterVisibility() {
        // The footer is shown only when both the comment icon and the author line are visible.
        boolean shouldShowFooter = (commentIconView.getVisibility() != GONE && authorView.getVisibility() != GONE);
        footerTextView.setVisibility(shouldShowFooter ? VISIBLE : GONE);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setImageMode(int imageMode) {
        // Does nothing when the mode is unchanged, and rebinds only when an item is already bound.
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            if (feedItem != null) {
                // Rebind to apply the new mode.
                bind(section, feedItem);
            }
        }
    }
}
