/*
 * Pages through a list of items, showing each as a media view whose image the subclass picks
 * through getImage. Each page view is built on demand, loaded through ImageManager, recorded by
 * position and dropped again on destroy.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.ads.ImageManager;
import app.res.BackgroundResources;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that shows one media view per item.
 */
public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    private final List<T> items = new ArrayList<T>();
    private SparseArray<View> views = new SparseArray<View>();

    public MediaPagerAdapter(List<T> items) {
        setItems(items);
    }

    private T getItem(int position) {
        return items.get(position);
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach the pager.
     */
    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public abstract Image getImage(T item);

    @Override
    public final void destroyItem(ViewGroup container, int position, Object item) {
        container.removeView((View) item);
        views.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        T pageItem = getItem(position);
        // Each page gets a fresh view; views are not reused between positions.
        FLMediaView contentView = new FLMediaView(container.getContext());
        contentView.setBackgroundResource(BackgroundResources.media_background);
        Image mediaThumbImage = getImage(pageItem);
        ImageManager.from(container.getContext()).loadImage(mediaThumbImage).intoMediaView(contentView);
        views.put(position, contentView);
        container.addView(contentView);
        return contentView;
    }

    /**
     * instantiateItem returns the view itself as the page key, so an identity comparison matches
     * them.
     */
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
