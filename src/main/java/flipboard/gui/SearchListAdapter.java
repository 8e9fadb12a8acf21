/*
 * Shows search results in a list with two row kinds: a loading placeholder for items whose feed
 * type is loading, and a result row with avatar, title, verified badge and description for
 * everything else. Items are only appended or cleared, each change notifying the list. Loading
 * rows are disabled so they cannot be clicked, and no filter is provided.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import app.ads.DebugLog;
import app.ads.ImageManager;
import app.res.AppIntegers;
import app.res.IdRes;
import app.res.ResourceIds;

import flipboard.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter implements Filterable {
    private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();
    private Context context;
    private LayoutInflater inflater;

    public SearchListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(SearchResultItem item) {
        DebugLog.trace("SearchListAdapter:add_item");
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAllItems(List<SearchResultItem> item) {
        DebugLog.trace("SearchListAdapter:addAll_items");
        items.addAll(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        DebugLog.trace("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Profile rows map to 0 and loading rows to 1; any other feed type, or an out-of-range
        // position, gives -1, which is AdapterView's ignore type, so such rows are not recycled.
        int result = -1;
        if (position < items.size() && !items.isEmpty()) {
            String feedType = items.get(position).feedType;
            if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                result = 0;
            } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // An out-of-range position returns convertView unchanged.
        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);
            int listItemType = getItemViewType(position);
            switch (listItemType) {
                // Profile rows and rows of unknown type share the result layout; only type 1 takes
                // the loading branch.
                default:
                    if (convertView != null) {
                        // A recycled result row carries its ViewHolder in its tag, so the child
                        // lookups run once per inflated row.
                        holder = (ViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(ResourceIds.search_result_item, null);
                        holder = new ViewHolder();
                        holder.avatar = (ImageView) convertView.findViewById(IdRes.avatar);
                        holder.username = (UsernameTextView) convertView.findViewById(IdRes.username);
                        holder.description = (FLStaticTextView) convertView.findViewById(IdRes.description);
                        convertView.setTag(holder);
                    }
                    //check for a remote image
                    if (item.imageURL != null) {
                        // The default avatar shows until the remote image loads.
                        ImageManager.createRequestBuilder(inflater.getContext()).placeholderRes(AppIntegers.avatar_default).setUrl(item.imageURL).into(holder.avatar);
                    } else {
                        holder.avatar.setImageResource(AppIntegers.avatar_default);
                    }
                    String title = item.title;
                    String description = item.description;
                    holder.username.setText(title);
                    holder.username.setVerifiedType(item.verifiedType);
                    // A null description is set as empty text so a recycled row does not keep the
                    // previous description.
                    holder.description.setText(description == null ? "" : description);
                    break;
                case 1:
                    // The loading row binds no data, so a recycled view is returned as it is.
                    if (convertView == null) convertView = View.inflate(context, ResourceIds.loading_item, null);
            }
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Loading rows are not clickable; every other row, including out-of-range positions, is
        // enabled.
        return getItemViewType(position) != 1;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Caches the child views of a result row.
     */
    static class ViewHolder {
        ImageView avatar;
        UsernameTextView username;
        FLStaticTextView description;
    }
}
